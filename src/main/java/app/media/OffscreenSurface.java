/*
 * The constructor sets up EGL and makes the new context and pbuffer current on the calling thread,
 * so GLES calls made afterwards on that thread draw into an invisible surface. release undoes that
 * binding and destroys everything. EGL current state is per thread, which ties the whole lifetime
 * to the thread that built it.
 */
package app.media;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL context with a pbuffer surface of the export size, current on the thread that made it,
 * so an export can draw its frames with GLES off screen.
 */
public class OffscreenSurface {
    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;

    public OffscreenSurface(int width, int height) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the major number at index 0 and the minor number at index 1.
        EGL14.eglInitialize(display, version, 0, version, 1);
        EGLConfig[] configs = new EGLConfig[1];
        // Asks for at most one config with 8-bit RGBA, ES 2 rendering and pbuffer support. The
        // first match is used, and the match count is discarded.
        EGL14.eglChooseConfig(display, new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE,
                EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE},
                0, configs, 0, 1, new int[1], 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The pbuffer is sized to the requested frame, so drawing covers exactly width by height
        // pixels.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void release() {
        // Unbinds first so the surface and context are no longer current when they are destroyed.
        // eglTerminate then releases the display.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
    }
}
