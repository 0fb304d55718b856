/*
 * Source-retained annotation type that only carries two int constants, 0 and 1.
 */
package app.media;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TabConstants {
    int TAB_FIRST = 0;
    int TAB_SECOND = 1;
}
