#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes into the class folders and
# makes the libraries' R classes and the resource APK with Debian's aapt.
# Usage: aars.sh <target folder> <src/main folder>
set -euo pipefail
target=$1 main=$2
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
sources=() packages=()
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target/aars/$scope"/*/*.aar; do
    [ -f "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$scope" = main ] && [ -f "$dir/R.txt" ] && [ -d "$dir/res" ]; then
      # aapt 1 wants <item type="id"> and has no android:lStar (API 31).
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
      sources+=(-S "$dir/res")
      package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      # An R class that the sources hold already is not made again.
      [ -f "$main/java/${package//.//}/R.java" ] || packages+=("$package")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${sources[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.apk"
