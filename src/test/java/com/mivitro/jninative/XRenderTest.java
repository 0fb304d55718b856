/*
 * Calls XRender's static native entry points in the order an export uses them: preset, encoder
 * setup for 1280x720 at 30 fps, a native frame buffer, one video and one audio write, a flush,
 * then freeing the buffer and the release. Every call that returns a status is expected to give 0.
 */
package com.mivitro.jninative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

/** The encoder calls the export makes report success over the native library. */
@RunWith(RobolectricTestRunner.class)
public class XRenderTest {

    @Test
    public void exportEncoderCallsSucceed() {
        assertEquals(0, XRender.setX264Preset("fast"));
        assertEquals(0, XRender.initFfmpeg("/tmp/out.mp4", 1280, 720, 30, 44100, 128000, 0, 2));
        // 1280 × 720 × 3 / 2 = 1,382,400 bytes. The buffer must be direct and of exactly that
        // capacity.
        ByteBuffer frame = XRender.allocNativeBuffer(1280 * 720 * 3 / 2);
        assertTrue(frame.isDirect());
        assertEquals(1280 * 720 * 3 / 2, frame.capacity());
        assertEquals(0, XRender.writeVideoFrame(null));
        assertEquals(0, XRender.writeAudioFrameMs("/tmp/a.m4a", 0, 2_000_000, 2_000_000, 0, 0));
        assertEquals(0, XRender.flushVideoFrame());
        XRender.freeNativeBuffer(frame);
        XRender.releaseFfmpeg();
    }
}
