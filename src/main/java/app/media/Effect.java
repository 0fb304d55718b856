/*
 * Plain data for one slide row. The full constructor fills every public field in parameter order,
 * and the empty one leaves them at zero or null so they can be set one by one.
 */
package app.media;

/**
 * One slide of a draft (effects table): its image, transition, duration and filter.
 */
public class Effect {
    public int id;
    public int draftId;
    public int transitionId;
    public String imagePath;
    public long duration;
    public int filter;

    public Effect() {
    }

    public Effect(int id, int draftId, int transitionId, String imagePath, long duration, int filter) {
        this.id = id;
        this.draftId = draftId;
        this.transitionId = transitionId;
        this.imagePath = imagePath;
        this.duration = duration;
        this.filter = filter;
    }
}
