/*
 * Receives the ARGB colour of the swatch that was tapped in BorderColorFragment.
 */
package app;

public interface ColorSelectListener {
    void onColorSelected(int color);
}
