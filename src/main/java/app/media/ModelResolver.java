/*
 * Contract that maps a ModelRequest to a non-null ModelResult.
 */
package app.media;

import androidx.annotation.NonNull;

public interface ModelResolver {

    @NonNull
    ModelResult resolve(@NonNull ModelRequest request);
}
