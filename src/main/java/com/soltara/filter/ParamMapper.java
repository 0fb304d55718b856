/*
 * Converts a 0..100 slider progress into values for image adjustments, each by a linear mapping
 * through lerp. Some mappings run from a higher value to a lower one, and temperature and size
 * switch to a wider range from 50 upward.
 */
package com.soltara.filter;

public class ParamMapper {
    public static float toSaturation(int progress) {
        return lerp(progress, 0f, 2f);
    }

    public static float toHue(int progress) {
        return lerp(progress, 0f, 360f);
    }

    public static float toVignette(int progress) {
        // The range is reversed: 0 gives 0.75 and 100 gives 0.3.
        return lerp(progress, 0.75f, 0.3f);
    }

    public static float toTemperature(int progress) {
        // Below 50 it uses 4000..6000, so 49 gives 4980. From 50 up it uses 2000..8000, so 50
        // gives 5000 and 100 gives 8000.
        if (progress < 50) return lerp(progress, 4000f, 6000f);
        else return lerp(progress, 2000f, 8000f);
    }

    public static float toTint(int progress) {
        return lerp(progress, -100f, 100f);
    }

    public static float toShadows(int progress) {
        return lerp(progress, -0.2f, 0.2f);
    }

    public static float toContrast(int progress) {
        return lerp(progress, 1.2f, 0.8f);
    }

    public static float toAlpha(int progress) {
        return lerp(progress, 0f, 1f);
    }

    public static float toClarity(int progress) {
        return lerp(progress, -0.5f, 0.5f);
    }

    public static float toGamma(int progress) {
        return lerp(progress, 0f, 2f);
    }

    public static float toVibrance(int progress) {
        return lerp(progress, 0f, 2f);
    }

    public static float toFade(int progress) {
        return lerp(progress, -0.2f, 0.2f);
    }

    public static float toSpread(int progress) {
        return lerp(progress, 0f, 2f);
    }

    public static float toInverseAmount(int progress) {
        return lerp(progress, 1f, 0f);
    }

    public static float toSize(int progress) {
        if (progress < 50) return lerp(progress, 0.8f, 1.2f);
        else return lerp(progress, 0.6f, 1.4f);
    }


    // Maps a 0..100 progress value linearly onto the range [min, max].
    public static float lerp(int progress, float min, float max) {
        // Progress outside 0..100 is not clamped, so progress 150 on 0..1 gives 1.5.
        return min + (max - min) * progress / 100f;
    }
}
