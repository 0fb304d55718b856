/*
 * Keeps one shared, ordered list of MotionSticker objects and fills it from sixteen numbered
 * presets that are built entirely in code. loadPreset picks a builder by number, and each builder
 * decodes one drawable from the app resources and wraps that same Bitmap in several MotionSticker
 * objects that differ only in their points and numeric arguments. Callers reach the list through
 * getInstance, then read it by index, by count or as the live list, or change it with setEffects,
 * addEffect and clear. Every caller of getInstance works on the same ArrayList, so a preset loaded
 * by one caller is what every other caller reads next.
 */
package com.mivitro.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.slideshow.likee.videomaker.shortvideo.like.R;

import java.util.ArrayList;
import java.util.List;

public class EffectManager {

    /**
     * Marked volatile so a thread that sees a non-null value in the unlocked check of getInstance
     * also sees a fully constructed object; double-checked locking relies on this to avoid handing
     * out a partly built manager.
     */
    private static volatile EffectManager instance;
    /**
     * Insertion order is kept and duplicates are allowed, so getEffect(i) returns stickers in the
     * order a builder or addEffect added them.
     */
    private List<MotionSticker> effects = new ArrayList<>();

    /**
     * Checks once without the lock for the common path, then again inside the class lock so two
     * threads racing on first use through this method end up sharing one manager.
     */
    public static EffectManager getInstance() {
        if (instance == null) {
            synchronized (EffectManager.class) {
                if (instance == null) {
                    instance = new EffectManager();
                }
            }
        }
        return instance;
    }

    /**
     * Appends after whatever preset stickers are already present; no check is made for null or for
     * a sticker that is already in the list.
     */
    public void addEffect(MotionSticker effect) {
        effects.add(effect);
    }

    /**
     * Clears before copying, so passing the list returned by getEffects leaves the manager empty,
     * and a null argument throws after the old stickers are already gone.
     */
    public void setEffects(List<MotionSticker> stickers) {
        effects.clear();
        effects.addAll(stickers);
    }

    /**
     * Returns the backing list itself rather than a copy, so a caller's add or remove changes what
     * getEffect and getCount report, and a later clear, setEffects or loadPreset empties the list
     * the caller still holds.
     */
    public List<MotionSticker> getEffects() {
        return effects;
    }

    /**
     * Throws IndexOutOfBoundsException for an index below zero or at or past getCount.
     */
    public MotionSticker getEffect(int index) {
        return effects.get(index);
    }

    public int getCount() {
        return effects.size();
    }

    /**
     * Empties the list in place, so any reference obtained from getEffects becomes empty too
     * instead of keeping the old stickers.
     */
    public void clear() {
        effects.clear();
    }

    // Replaces the current effects with the given preset; unknown indexes leave the list empty.
    public void loadPreset(Context context, int presetIndex) {
        // Clearing before the switch means calling this twice with the same number rebuilds and
        // re-decodes the preset instead of appending a second copy of its stickers.
        effects.clear();

        // Case N always calls the builder that decodes R.drawable.effect_preset_N, for example 6
        // uses effect_preset_6 and 13 uses effect_preset_13, so a new preset needs both a new case
        // and a matching drawable.
        switch (presetIndex) {
            case 1:
                effects.addAll(buildBurstSprites(context));
                break;

            case 2:
                effects.addAll(buildFallSpritesVariantA(context));
                break;

            case 3:
                effects.addAll(buildFallSpritesVariantC(context));
                break;

            case 4:
                effects.addAll(buildFallSpritesVariantJ(context));
                break;

            case 5:
                effects.addAll(buildFallSpritesVariantG(context));
                break;

            case 6:
                effects.addAll(buildRiseSpritesVariantC(context));
                break;

            case 7:
                effects.addAll(buildFallSpritesVariantK(context));
                break;

            case 8:
                effects.addAll(buildFallSpritesVariantH(context));
                break;

            case 9:
                effects.addAll(buildFallSpritesVariantD(context));
                break;

            case 10:
                effects.addAll(buildFallSpritesVariantI(context));
                break;

            case 11:
                effects.addAll(buildFallSpritesLongDelay(context));
                break;

            case 12:
                effects.addAll(buildFallSpritesVariantF(context));
                break;

            case 13:
                effects.addAll(buildRiseSpritesLongDelay(context));
                break;

            case 14:
                effects.addAll(buildFallSpritesVariantE(context));
                break;

            case 15:
                effects.addAll(buildRiseSpritesVariantD(context));
                break;

            case 16:
                effects.addAll(buildRiseSpritesVariantB(context));
                break;

            // Zero, negative numbers and anything above 16 land here.
            default:
                break;
        }
    }

    /**
     * Builds two stickers for effect_preset_13 whose points run from y 720 to y -1280 with
     * arguments 6000 and 1280; only the last argument differs, 0 versus 3000, and 3000 is half of
     * 6000.
     */
    public List<MotionSticker> buildRiseSpritesLongDelay(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        // decodeResource returns null when the image cannot be decoded, and that null is passed
        // into both stickers unchanged.
        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_13
        );

        // Both stickers hold the same Bitmap object, so anything done to that bitmap through one
        // sticker shows in the other.
        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                3000
        ));

        return items;
    }

    /**
     * Two stickers for effect_preset_11 whose points run from y -720 to y 720 with 5000 and 1280;
     * the last argument is 0 for the first and 2500, half of 5000, for the second.
     */
    public List<MotionSticker> buildFallSpritesLongDelay(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_11
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Same points and numbers as buildFallSpritesLongDelay, with last arguments 0 and 2500, but
     * decodes effect_preset_3.
     */
    public List<MotionSticker> buildFallSpritesVariantC(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_3
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Same points and numbers as buildRiseSpritesLongDelay, y 720 to -1280 with 6000, 1280 and
     * last arguments 0 and 3000, but decodes effect_preset_16.
     */
    public List<MotionSticker> buildRiseSpritesVariantB(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_16
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                3000
        ));

        return items;
    }

    /**
     * Decodes effect_preset_2 and builds the y -720 to 720 pair with 5000, 1280 and last arguments
     * 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantA(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_2
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Unlike the two-sticker builders, returns six stickers for effect_preset_1 at x values 100 to
     * 1100; each keeps the same x in both points, starts at y 720 and ends at a smaller y, for
     * example 500 goes from 720 to 50.
     */
    public List<MotionSticker> buildBurstSprites(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_1
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(500, 720),
                new PointF(500, 50),
                3200,
                80,
                100
        ));

        // The seven-argument constructor adds a float, 0.8 here; the second, fourth and sixth
        // stickers use this form with 0.8, 0.6 and 0.7, while the other three use the six-argument
        // form.
        items.add(new MotionSticker(
                bmp,
                new PointF(100, 720),
                new PointF(100, 100),
                3000,
                90,
                1400,
                0.8f
        ));

        // The last argument values across the six stickers are 100, 1400, 2000, 1200, 800 and 500,
        // so list order is not sorted by that argument.
        items.add(new MotionSticker(
                bmp,
                new PointF(300, 720),
                new PointF(300, 310),
                2700,
                120,
                2000
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(900, 720),
                new PointF(900, 200),
                3900,
                50,
                1200,
                0.6f
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(1100, 720),
                new PointF(1100, 400),
                3100,
                70,
                800
        ));

        // Last of the six; the returned list keeps this order, so getEffect(5) after loading
        // preset 1 returns this sticker.
        items.add(new MotionSticker(
                bmp,
                new PointF(700, 720),
                new PointF(700, 350),
                2900,
                90,
                500,
                0.7f
        ));

        return items;
    }

    /**
     * Decodes effect_preset_9 and builds the y -720 to 720 pair with 5000, 1280 and last arguments
     * 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantD(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_9
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Decodes effect_preset_14 and builds the y -720 to 720 pair with 5000, 1280 and last
     * arguments 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantE(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_14
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Decodes effect_preset_6; its points run from y -1280 to y 720, the reverse direction of the
     * other builders that use 6000, which go from 720 to -1280, with last arguments 0 and 3000.
     */
    public List<MotionSticker> buildRiseSpritesVariantC(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_6
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -1280),
                new PointF(0, 720),
                6000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -1280),
                new PointF(0, 720),
                6000,
                1280,
                3000
        ));

        return items;
    }

    /**
     * Decodes effect_preset_15 with the same y 720 to -1280 points, 6000, 1280 and last arguments
     * 0 and 3000 as presets 13 and 16.
     */
    public List<MotionSticker> buildRiseSpritesVariantD(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_15
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, 720),
                new PointF(0, -1280),
                6000,
                1280,
                3000
        ));

        return items;
    }

    /**
     * Decodes effect_preset_12 and builds the y -720 to 720 pair with 5000, 1280 and last
     * arguments 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantF(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_12
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Decodes effect_preset_5; the second sticker's last argument is 2000 rather than 2500, a
     * value shared only with presets 4 and 7.
     */
    public List<MotionSticker> buildFallSpritesVariantG(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_5
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2000
        ));

        return items;
    }

    /**
     * Decodes effect_preset_8 and builds the y -720 to 720 pair with 5000, 1280 and last arguments
     * 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantH(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_8
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Decodes effect_preset_10 and builds the y -720 to 720 pair with 5000, 1280 and last
     * arguments 0 and 2500.
     */
    public List<MotionSticker> buildFallSpritesVariantI(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_10
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2500
        ));

        return items;
    }

    /**
     * Decodes effect_preset_4 and, like preset 5, uses 2000 as the second sticker's last argument.
     */
    public List<MotionSticker> buildFallSpritesVariantJ(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_4
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2000
        ));

        return items;
    }

    /**
     * Decodes effect_preset_7 with last arguments 0 and 2000, matching presets 4 and 5 apart from
     * the drawable.
     */
    public List<MotionSticker> buildFallSpritesVariantK(Context context) {
        List<MotionSticker> items = new ArrayList<>();

        Bitmap bmp = BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.effect_preset_7
        );

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                0
        ));

        items.add(new MotionSticker(
                bmp,
                new PointF(0, -720),
                new PointF(0, 720),
                5000,
                1280,
                2000
        ));

        return items;
    }
}
