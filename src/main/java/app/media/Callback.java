/*
 * A one-method callback that signals an operation has finished.
 */
package app.media;

public interface Callback {
    void onDone();
}
