/*
 * Defines a callback contract that receives items one at a time, then either completion or an
 * error.
 */
package app.media;

import androidx.annotation.NonNull;

public interface StreamObserver<T> {
    void onNext(@NonNull T item);
    void onComplete();
    void onError(@NonNull Throwable throwable);
}
