/*
 * Holds a count, a mean and a weight as final public fields, with no behaviour.
 */
package app.media;

public class Sample {

    public final int count;
    public final float mean;
    public final float weight;

    public Sample(int count, float mean, float weight) {
        this.count = count;
        this.mean = mean;
        this.weight = weight;
    }
}
