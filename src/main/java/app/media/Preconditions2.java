package app.media;

public final class Preconditions2 {
    private Preconditions2() {
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
