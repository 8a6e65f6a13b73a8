/*
 * Holds one geofenced delivery: note ids, circle centre and radius in metres, display text,
 * message and delivery URLs, and expiry text. All fields are final and set once.
 */
package gr.lorranex.proof;

/** Metadata for one geofence delivery. */
class DeliveryNote {
    final String id, noteId;
    final double latitude, longitude;
    final float radiusMeters;
    final String title, message, messageUrl, deliveryUrl, expiresAt;

    /**
     * Arguments are stored unchanged, with no checks on nulls or coordinate ranges.
     */
    DeliveryNote(String id, String noteId, double latitude, double longitude,
            float radiusMeters, String title, String message, String messageUrl,
            String deliveryUrl, String expiresAt) {
        this.id = id;
        this.noteId = noteId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radiusMeters = radiusMeters;
        this.title = title;
        this.message = message;
        this.messageUrl = messageUrl;
        this.deliveryUrl = deliveryUrl;
        this.expiresAt = expiresAt;
    }
}
