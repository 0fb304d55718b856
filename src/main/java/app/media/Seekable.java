/*
 * Defines a contract for a source that can seek, report its position and reset.
 */
package app.media;

@InterfaceMarker
interface Seekable {
    void seekTo(long seekTo);

    long getPosition();

    void reset();
}
