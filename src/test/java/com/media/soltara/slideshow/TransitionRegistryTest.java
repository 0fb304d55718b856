/*
 * Loads the static transition list and checks its size, its unique indexes, its timed count and
 * that every entry has a shader. It then checks that randomTransition(false) never returns an
 * entry with looped set.
 */
package com.media.soltara.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mivitro.core.PageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TransitionRegistryTest {

    @Test
    public void loadsSeventyTransitionsNineOfThemTimedAndPicksUnlockedOnes() {
        TransitionRegistry.loadTransitions();
        Set<Integer> ids = new HashSet<>();
        int timed = 0;
        for (PageInfo item : TransitionRegistry.getTransitions()) {
            ids.add(item.index);
            timed += item.timed ? 1 : 0;
            assertFalse(item.shader.isEmpty());
        }
        assertEquals(70, TransitionRegistry.getTransitions().size());
        assertEquals(70, ids.size());
        assertEquals(9, timed);

        // This edits the list that getTransitions returns, which randomTransition is expected to
        // draw from.
        TransitionRegistry.getTransitions().get(0).looped = true;
        // Without that filter, each draw would pick this entry one time in 70. Fifty draws would
        // then catch it about half the time.
        for (int i = 0; i < 50; i++) {
            assertFalse(TransitionRegistry.randomTransition(false).looped);
        }
    }
}
