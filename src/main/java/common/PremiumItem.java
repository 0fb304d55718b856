/*
 * Plain data for one choice row; the adapter flips checked on clicks and reads locked to show the
 * lock mark.
 */
package common;

/** One row of a PremiumDialog choice list; a locked row needs premium. */
public class PremiumItem {
    public String label;
    public int value;
    public boolean checked;
    public boolean locked;
    /**
     * Neither constructor sets this, so it stays false unless a caller assigns it.
     */
    public boolean dismissOnClick = false;

    public PremiumItem(String label, int value, boolean checked) {
        this.label = label;
        this.value = value;
        this.checked = checked;
    }

    /**
     * locked comes before checked here, while the other constructor takes checked as its third
     * argument.
     */
    public PremiumItem(String label, int value, boolean locked, boolean checked) {
        this(label, value, checked);
        this.locked = locked;
    }
}
