/*
 * Builds the slideshow's catalogue of transitions as PageInfo entries and hands them out by list
 * position or at random. loadTransitions must run first. Before it, or after clearTransitions,
 * getTransition and randomTransition throw because the list is empty. The looped flag serves as
 * the lock marker here: loadTransitions sets it from remote config, setAllLocked overwrites it,
 * and randomTransition(false) skips entries that have it set.
 */
package com.media.soltara.slideshow;

import com.media.soltara.slideshow.util.RemoteConfigHelper;
import com.slideshow.likee.videomaker.shortvideo.like.R;
import com.mivitro.core.PageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import app.media.TransitionStrings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static list of transitions shared by the whole process. loadTransitions fills it, locks the
 * entries named by remote config, then moves prioritised entries to the front. After that, list
 * position and PageInfo index can differ.
 */
public class TransitionRegistry {

    /**
     * Returned directly by getTransitions, so callers share this one list and can change it.
     */
    private static final List<PageInfo> transitions = new ArrayList<>();

    /**
     * pos is a list position after reordering, not a PageInfo index.
     */
    public static PageInfo getTransition(int pos) {
        // Throws IndexOutOfBoundsException when pos is out of range, including before loading.
        return transitions.get(pos);
    }

    /**
     * Overrides every lock set from remote config until loadTransitions runs again.
     */
    public static void setAllLocked(boolean isLocked) {
        for (PageInfo item : transitions) {
            item.looped = isLocked;
        }
    }

    /**
     * With isRand true, every entry is equally likely to come back. With false, it keeps drawing
     * until it hits an entry whose looped is false, so it returns only when at least one unlocked
     * entry exists. An empty list makes nextInt throw IllegalArgumentException.
     */
    public static PageInfo randomTransition(boolean isRand) {
        Random random = new Random();
        PageInfo item;
        int idx;
        if (isRand) {
            idx = random.nextInt(transitions.size());
            return transitions.get(idx);
        } else {
            do {
                idx = random.nextInt(transitions.size());
                item = transitions.get(idx);
            } while (item.looped);
        }
        return item;
    }

    public static void loadTransitions() {
        String[] strings = TransitionStrings.getStrings(71);
        // Clearing first makes a second call rebuild the list, dropping earlier locks and ordering
        // instead of appending duplicates.
        transitions.clear();
        // The first argument is the PageInfo index that the lock and priority JSON refer to.
        // Entries go in as 0 to 69 in order, so until reordering each list position equals its
        // index.
        transitions.add(new PageInfo(0, "DEF_TRANS_01", strings[70], R.drawable.s78));
        transitions.add(new PageInfo(1, "Fade", strings[23], R.drawable.s25));
        transitions.add(new PageInfo(2, "Angular", strings[1], R.drawable.s3));
        transitions.add(new PageInfo(3, "Butterfly Wave", strings[5], R.drawable.s7));
        transitions.add(new PageInfo(4, "Circle", strings[8], R.drawable.s10));
        transitions.add(new PageInfo(5, "Crazy Parametric Fun", strings[12], R.drawable.s14));
        transitions.add(new PageInfo(6, "Directional Down", strings[17], R.drawable.s19));
        transitions.add(new PageInfo(7, "Directional Left", strings[61], R.drawable.s63));
        transitions.add(new PageInfo(8, "Directional Up", strings[62], R.drawable.s64));
        transitions.add(new PageInfo(9, "Directional Right", strings[63], R.drawable.s65));
        transitions.add(new PageInfo(10, "Dreamy Zoom", strings[22], R.drawable.s24));
        transitions.add(new PageInfo(11, "Fade Color", strings[24], R.drawable.s26));
        transitions.add(new PageInfo(12, "Glitch Displace", strings[27], R.drawable.s29));
        transitions.add(new PageInfo(13, "Kaleidoscope", strings[32], R.drawable.s34));
        transitions.add(new PageInfo(14, "Pinwheel", strings[39], R.drawable.s41));
        transitions.add(new PageInfo(15, "Radial", strings[0], R.drawable.radial_tri, R.drawable.s1, false));
        transitions.add(new PageInfo(16, "Rotate Scale Fade", strings[45], R.drawable.s47));
        transitions.add(new PageInfo(17, "Squeeze", strings[48], R.drawable.s50));
        transitions.add(new PageInfo(18, "Random Squares", strings[43], R.drawable.s45));
        transitions.add(new PageInfo(19, "Simple Zoom", strings[46], R.drawable.s48));
        transitions.add(new PageInfo(20, "Swirl", strings[51], R.drawable.s53));
        transitions.add(new PageInfo(21, "Wipe Down", strings[57], R.drawable.s59));
        transitions.add(new PageInfo(22, "Wipe Left", strings[58], R.drawable.s60));
        transitions.add(new PageInfo(23, "Wipe Right", strings[59], R.drawable.s61));
        transitions.add(new PageInfo(24, "Wipe Up", strings[60], R.drawable.s62));
        transitions.add(new PageInfo(25, "Transition 2", strings[66], R.drawable.s74));
        transitions.add(new PageInfo(26, "Bounce", strings[2], R.drawable.s4));
        transitions.add(new PageInfo(27, "Cube", strings[16], R.drawable.s18));
        transitions.add(new PageInfo(28, "Doorway", strings[21], R.drawable.s23));
        transitions.add(new PageInfo(29, "Grid Flip", strings[29], R.drawable.s31));
        transitions.add(new PageInfo(30, "Stereo Viewer", strings[49], R.drawable.s51));
        transitions.add(new PageInfo(31, "Swap", strings[50], R.drawable.s52));
        transitions.add(new PageInfo(32, "Cannabis Leaf", strings[7], R.drawable.s9));
        transitions.add(new PageInfo(33, "Hear", strings[30], R.drawable.s32));
        transitions.add(new PageInfo(34, "Polar Function", strings[40], R.drawable.s42));
        transitions.add(new PageInfo(35, "Spiral", strings[0], R.drawable.spiral, R.drawable.s2, false));
        transitions.add(new PageInfo(36, "Bow Tie Horizontal", strings[3], R.drawable.s5));
        transitions.add(new PageInfo(37, "Bow Tie Vertical", strings[4], R.drawable.s6));
        transitions.add(new PageInfo(38, "Cross Warp", strings[15], R.drawable.s17));
        transitions.add(new PageInfo(39, "Circle Open", strings[9], R.drawable.s11));
        transitions.add(new PageInfo(40, "Color Phase", strings[10], R.drawable.s12));
        transitions.add(new PageInfo(41, "Colour Distance", strings[11], R.drawable.s13));
        transitions.add(new PageInfo(42, "Crosshatch", strings[14], R.drawable.s16));
        transitions.add(new PageInfo(43, "Directional Warp", strings[18], R.drawable.s20));
        transitions.add(new PageInfo(44, "Directional Wipe", strings[19], R.drawable.s21));
        transitions.add(new PageInfo(45, "Doom screen", strings[20], R.drawable.s22));
        transitions.add(new PageInfo(46, "Fade Gray Scale", strings[25], R.drawable.s27));
        transitions.add(new PageInfo(47, "Fly Eye", strings[26], R.drawable.s28));
        transitions.add(new PageInfo(48, "Glitch Memories", strings[28], R.drawable.s30));
        transitions.add(new PageInfo(49, "Hexagon Alize", strings[31], R.drawable.s33));
        transitions.add(new PageInfo(50, "Luminance Melt", strings[34], R.drawable.s36));
        transitions.add(new PageInfo(51, "Morph", strings[35], R.drawable.s37));
        transitions.add(new PageInfo(52, "Multiply Blend", strings[37], R.drawable.s39));
        transitions.add(new PageInfo(53, "Polka Dots Curtain", strings[41], R.drawable.s43));
        transitions.add(new PageInfo(54, "Radial", strings[42], R.drawable.s44));
        transitions.add(new PageInfo(55, "Ripple", strings[44], R.drawable.s46));
        transitions.add(new PageInfo(56, "Squares Wire", strings[47], R.drawable.s49));
        transitions.add(new PageInfo(57, "Undulating Burn Out", strings[52], R.drawable.s54));
        transitions.add(new PageInfo(58, "Water Drop", strings[53], R.drawable.s55));
        transitions.add(new PageInfo(59, "Wind", strings[54], R.drawable.s56));
        transitions.add(new PageInfo(60, "Window Blinds", strings[55], R.drawable.s57));
        transitions.add(new PageInfo(61, "Window Slice", strings[56], R.drawable.s58));
        transitions.add(new PageInfo(62, "Displacement 1", strings[64], R.drawable.bilinear_lateral, R.drawable.s66, false));
        transitions.add(new PageInfo(63, "Displacement 2", strings[64], R.drawable.conical, R.drawable.s67, false));
        transitions.add(new PageInfo(64, "Displacement 3", strings[64], R.drawable.conical_asym, R.drawable.s68, false));
        transitions.add(new PageInfo(65, "Displacement 4", strings[64], R.drawable.linear_sawtooth_lateral, R.drawable.s69, false));
        transitions.add(new PageInfo(66, "Displacement 5", strings[64], R.drawable.radial_tri, R.drawable.s70, false));
        transitions.add(new PageInfo(67, "Displacement 6", strings[64], R.drawable.spiral, R.drawable.s71, false));
        transitions.add(new PageInfo(68, "Displacement 7", strings[64], R.drawable.square, R.drawable.s72, false));
        transitions.add(new PageInfo(69, "Transition 3", strings[67], R.drawable.s75));
        // The expected shape {"trans_lock": [3, 7]} locks positions 3 and 7. Using list positions
        // here is correct only because this step runs before the reordering below. Out-of-range
        // numbers are skipped, and malformed JSON stops the loop with the earlier locks kept.
        String lockJson = RemoteConfigHelper.getListTransEffectLock();
        try {
            JSONArray jArr = new JSONObject(lockJson).getJSONArray("trans_lock");
            for (int i = 0; i < jArr.length(); i++) {
                int idx = jArr.getInt(i);
                if (idx >= 0 && idx < transitions.size()) {
                    transitions.get(idx).looped = true;
                }
            }
        } catch (JSONException ignore) {
            ignore.printStackTrace();
        }
        List<TransitionPriority> lstSort = new ArrayList<>();
        // The expected shape is {"trans_prior": [{"12": 1}, {"5": 3}]}, where each object's first
        // key is a transition index and its value a priority. Any parse failure, such as a
        // non-numeric key or an empty object, lands in the catch before sorting, so no entry is
        // reordered.
        String priorityJson = RemoteConfigHelper.getPriorityTrans();
        try {
            JSONArray jArr = new JSONObject(priorityJson).getJSONArray("trans_prior");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jo = jArr.getJSONObject(i);
                String key = jo.keys().next();
                lstSort.add(new TransitionPriority(Integer.parseInt(key), jo.getInt(key)));
            }
            // Sorts ascending by priority; the sort is stable, so equal priorities keep their JSON
            // order.
            Collections.sort(lstSort);
            // Each item is moved to the front in turn, so the last one moved, the highest
            // priority, ends first. For example, 12 with priority 1 and 5 with priority 3 yield 5,
            // 12, 0, 1, 2 and so on. Among equal priorities, the later JSON entry ends ahead.
            for (TransitionPriority item : lstSort) {
                // Items are found by PageInfo index rather than by position, because earlier
                // moves shift positions. A repeated id is moved again and keeps its last place.
                if (item.transitionId >= 0 && item.transitionId < transitions.size()) {
                    int j;
                    PageInfo tran = null;
                    for (j = 0; j < transitions.size(); j++) {
                        if (transitions.get(j).index == item.transitionId) {
                            tran = transitions.remove(j);
                            break;
                        }
                    }
                    // tran stays null only if no entry has this index.
                    if (tran != null) {
                        transitions.add(0, tran);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static List<PageInfo> getTransitions() {
        return transitions;
    }

    /**
     * After this, getTransition and randomTransition throw until loadTransitions runs again.
     */
    public static void clearTransitions() {
        transitions.clear();
    }

    /**
     * Pairs a PageInfo index with the priority read from remote config; ordering looks only at the
     * priority.
     */
    public static class TransitionPriority implements Comparable<TransitionPriority> {
        int transitionId;
        int priority;

        public TransitionPriority(int id, int priority) {
            this.transitionId = id;
            this.priority = priority;
        }

        @Override
        public int compareTo(TransitionPriority transitionPriority) {
            // Integer.compare avoids the overflow that subtracting two ints could cause. The id
            // plays no part, so items with equal priority compare as equal.
            return Integer.compare(priority, transitionPriority.priority);
        }
    }

}
