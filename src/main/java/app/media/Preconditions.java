/*
 * A static guard that throws IllegalStateException, with no message, when the condition is false.
 */
package app.media;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
