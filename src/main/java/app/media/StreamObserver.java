package app.media;

/**
 * Receives items through onNext, and completion or failure through onComplete or onError.
 * Arguments are marked non-null.
 */
public interface StreamObserver<T> {
    void onNext(@NonNullParam T item);
    void onComplete();
    void onError(@NonNullParam Throwable throwable);
}
