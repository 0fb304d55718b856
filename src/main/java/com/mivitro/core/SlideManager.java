/*
 * Keeps the ordered slides of one slideshow in a single process-wide instance, where callers add,
 * insert, remove and bulk-edit them. Each slide's duration is stored in seconds, and the two
 * duration sums turn it into milliseconds by multiplying by 1000. The bulk setters change every
 * slide in place. replaceAll swaps the list's contents but keeps the list object, so a list
 * obtained from getFrames stays the one in use.
 */
package com.mivitro.core;

import java.util.ArrayList;
import java.util.List;

public class SlideManager {

    /**
     * Never reassigned; clear and replaceAll only change its contents.
     */
    private List<Slide> frames = new ArrayList<>();

    /**
     * Single shared instance; getFrames returns the live list, so callers' edits change it
     * directly.
     */
    private static volatile SlideManager instance;

    private SlideManager() {

    }

    /**
     * The method lock and the inner class lock both guard creation, so only one instance is ever
     * built, even when several threads make the first call at once.
     */
    public static synchronized SlideManager getInstance() {
        if (instance == null) {
            synchronized (SlideManager.class) {
                if (instance == null) {
                    instance = new SlideManager();
                }
            }
        }
        return instance;
    }

    public List<Slide> getFrames() {
        return frames;
    }

    /**
     * Milliseconds before index; durations 5 and 3 give durationBefore(2) = 8000.
     */
    public long durationBefore(int index) {
        long d = 0;
        // An index 0 or below gives 0. An index above size throws IndexOutOfBoundsException from
        // frames.get.
        for (int i = 0; i < index; i++) {
            d += frames.get(i).duration* 1000L;
        }
        return d;
    }

    public void add(Slide slide) {
        frames.add(slide);
    }

    public void insert(int index, Slide slide) {
        frames.add(index,slide);
    }

    public void clear() {
        frames.clear();
    }

    public Slide get(int index) {
        return frames.get(index);
    }

    public int size() {
        return frames.size();
    }

    public Slide removeAt(int i) {
        // Returns null for an out-of-range index instead of throwing.
        return (i >= 0 && i < frames.size()) ? frames.remove(i) : null;
    }

    public void applyToAll(Slide slide) {
        // Unlike setAllType, this loop also sets the type of the last slide.
        for (Slide slide1 : frames) {
            // Every slide gets the same options object.
            slide1.options = slide.options;
            slide1.duration = slide.duration;
            slide1.type = slide.type;
        }
    }

    public void setAllDuration(long durationSec) {
        for (Slide slide1 : frames) {
            slide1.duration = durationSec;
        }
    }

    public void setAllOptions(PageInfo options) {
        for (Slide slide1 : frames) {
            slide1.options = options;
        }
    }

    /**
     * The last slide is skipped, since it never transitions onward.
     */
    public void setAllType(int type) {
        // With an empty list, size is -1 and the loop does not run.
        int size = frames.size()-1;
        for (int i = 0; i < size; i++) {
            frames.get(i).type = type;
        }
    }

    /**
     * Empty or single-slide lists give 0.
     */
    public long totalDurationExceptLast() {
        int size = frames.size();
        long d = 0;
            // Example: durations 5, 3 and 4 give 8000, leaving out the last slide's 4 s.
            for (int i = 0; i < size-1; i++) {
                d += frames.get(i).duration* 1000L;
            }

        return d;
    }

    public void replaceAll(List<Slide> newFrames) {
        frames.clear();
        // Only references are copied: later changes to newFrames do not touch this list, but the
        // Slide objects are shared with it.
        frames.addAll(newFrames);
    }
}
