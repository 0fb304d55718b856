/*
 * Holds 71 GLSL bodies for a per-pixel transition and wraps them into complete function
 * definitions on request; the rest is a small set of static GL helpers for the slideshow
 * renderers. Each body maps a coordinate uv and a progress from 0 to 1 to a colour by blending,
 * moving or masking getFromColor and getToColor. For plain blends such as 23, mix(from, to,
 * progress) gives the outgoing slide at progress 0 and the incoming one at 1. The GL helpers act
 * on whatever context and texture are current on the calling thread, so they run only where a
 * context is bound.
 */
package app.media;

import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import java.util.Arrays;

import media.RenderFlags;

/**
 * Transition GLSL bodies (the first slot of the XRender fragment template; each defines
 * vec4 transition(vec2 uv) from getFromColor, getToColor, progress, ratio and, for masks, luma)
 * and the GL helpers the slideshow renderers share.
 */
public class TransitionStrings {

    private static final String TAG = "TransitionStrings";
    /**
     * Taken from GLES30 because GL_UNPACK_ROW_LENGTH is an OpenGL ES 3.0 pixel-store parameter
     * that GLES20 does not define; glPixelStorei takes it as a plain int either way.
     */
    private static final int UNPACK_ROW_LENGTH = GLES30.GL_UNPACK_ROW_LENGTH;

    /**
     * The array index is the effect number and getStrings keeps it, so inserting or reordering
     * entries moves every later effect to another index. Only 0 and 64 read the luma texture; the
     * others need just the two colour getters, progress and, in some shapes, ratio. Divisors are
     * kept away from zero: in 30 the offset is divided by max(progress, 0.001), so progress 0
     * divides by 0.001 instead of 0, and 48 guards 1.0 - progress the same way at progress 1.
     */
    private static final String[] BODIES = {
            // 0 luma mask
            "float m = texture2D(luma, uv).r; return mix(getToColor(uv), getFromColor(uv), smoothstep(progress * 1.1 - 0.1, progress * 1.1, m));",
            // 1 angular
            "float a = atan(uv.y - 0.5, uv.x - 0.5) / 6.2832 + 0.5; return mix(getFromColor(uv), getToColor(uv), step(a, progress));",
            // 2 bounce
            "vec2 p = uv - vec2(0.0, (1.0 - progress) * abs(cos(progress * 9.42))); return p.y < 0.0 ? getFromColor(uv) : getToColor(p);",
            // 3 bow tie horizontal
            "return mix(getFromColor(uv), getToColor(uv), step(abs(uv.y - 0.5), progress * (0.5 + abs(uv.x - 0.5))));",
            // 4 bow tie vertical
            "return mix(getFromColor(uv), getToColor(uv), step(abs(uv.x - 0.5), progress * (0.5 + abs(uv.y - 0.5))));",
            // 5 butterfly wave
            "vec2 p = uv + progress * (1.0 - progress) * 0.1 * vec2(sin(uv.y * 30.0), cos(uv.x * 30.0)); return mix(getFromColor(p), getToColor(p), progress);",
            // 6 circle crop
            "float d = length((uv - 0.5) * vec2(ratio, 1.0)) * 2.0; vec4 c = progress < 0.5 ? getFromColor(uv) : getToColor(uv);"
                    + " return d < abs(progress * 2.0 - 1.0) * length(vec2(ratio, 1.0)) ? c : vec4(0.0, 0.0, 0.0, 1.0);",
            // 7 leaf
            "vec2 p = (uv - 0.5) * vec2(ratio, 1.0); float a = atan(p.y, p.x); float s = (1.0 + 0.9 * cos(8.0 * a)) * (1.0 + 0.1 * cos(24.0 * a)) * 0.25;"
                    + " return mix(getFromColor(uv), getToColor(uv), step(length(p), s * progress * 3.0));",
            // 8 circle
            "float d = length((uv - 0.5) * vec2(ratio, 1.0)); return mix(getFromColor(uv), getToColor(uv), step(d, progress * length(vec2(ratio, 1.0)) * 0.5));",
            // 9 circle open
            "float d = length((uv - 0.5) * vec2(ratio, 1.0)); float r = progress * 0.6 * length(vec2(ratio, 1.0));"
                    + " return mix(getFromColor(uv), getToColor(uv), 1.0 - smoothstep(r - 0.05, r + 0.05, d));",
            // 10 colour phase
            "return mix(getFromColor(uv), getToColor(uv), smoothstep(vec4(0.0, 0.2, 0.4, 0.0), vec4(0.6, 0.8, 1.0, 1.0), vec4(progress)));",
            // 11 colour distance
            "vec4 a = getFromColor(uv); vec4 b = getToColor(uv); return mix(mix(a, b, progress), b, step(distance(a, b) * 0.5, progress) * progress);",
            // 12 parametric
            "vec2 p = uv + progress * (1.0 - progress) * 0.2 * vec2(cos(uv.x * 20.0 + progress * 10.0), sin(uv.y * 20.0)); return mix(getFromColor(p), getToColor(p), progress);",
            // 13 cross zoom
            "vec2 p = (uv - 0.5) * (1.0 - 0.3 * sin(progress * 3.1416)) + 0.5; return mix(getFromColor(p), getToColor(p), progress);",
            // 14 crosshatch
            "float h = fract((uv.x + uv.y) * 10.0) * 0.5 + fract((uv.x - uv.y) * 10.0) * 0.5; return mix(getFromColor(uv), getToColor(uv), step(h, progress));",
            // 15 cross warp
            "float x = smoothstep(0.0, 1.0, progress * 2.0 + uv.x - 1.0); return mix(getFromColor((uv - 0.5) * (1.0 - x) + 0.5), getToColor((uv - 0.5) * x + 0.5), x);",
            // 16 cube
            "vec2 p = uv + vec2(progress, 0.0); p.y = (p.y - 0.5) * (1.0 + 0.2 * sin(progress * 3.1416)) + 0.5;"
                    + " return p.x < 1.0 ? getFromColor(p) : getToColor(p - vec2(1.0, 0.0));",
            // 17 directional down
            "vec2 p = uv - vec2(0.0, progress); return p.y > 0.0 ? getFromColor(p) : getToColor(p + vec2(0.0, 1.0));",
            // 18 directional warp
            "float m = smoothstep(-0.1, 0.0, progress * 1.1 - 0.1 - (uv.x + uv.y) * 0.5); return mix(getFromColor((uv - 0.5) * (1.0 - m) + 0.5), getToColor((uv - 0.5) * m + 0.5), m);",
            // 19 directional wipe
            "float v = (uv.x + uv.y) * 0.5; return mix(getFromColor(uv), getToColor(uv), smoothstep(v - 0.05, v + 0.05, progress * 1.1 - 0.05));",
            // 20 doom screen
            "float o = fract(sin(floor(uv.x * 30.0) * 12.9898) * 43758.5) * 0.5 + 0.5; vec2 p = uv - vec2(0.0, progress * 2.0 * o);"
                    + " return p.y > 0.0 ? getFromColor(p) : getToColor(uv);",
            // 21 doorway
            "if (uv.x < 0.5 - progress * 0.5) return getFromColor(vec2(uv.x + progress * 0.5, uv.y));"
                    + " if (uv.x > 0.5 + progress * 0.5) return getFromColor(vec2(uv.x - progress * 0.5, uv.y));"
                    + " return getToColor((uv - 0.5) * (0.7 + 0.3 * progress) + 0.5);",
            // 22 dreamy zoom
            "vec2 p = (uv - 0.5) * (1.0 - sin(progress * 3.1416) * 0.3) + 0.5; return mix(getFromColor(p), getToColor(p), smoothstep(0.3, 0.7, progress));",
            // 23 fade
            "return mix(getFromColor(uv), getToColor(uv), progress);",
            // 24 fade through black
            "vec4 k = vec4(0.0, 0.0, 0.0, 1.0); return progress < 0.5 ? mix(getFromColor(uv), k, progress * 2.0) : mix(k, getToColor(uv), progress * 2.0 - 1.0);",
            // 25 fade through grey scale
            "vec4 a = getFromColor(uv); vec4 b = getToColor(uv); vec4 ga = vec4(vec3(dot(a.rgb, vec3(0.299, 0.587, 0.114))), 1.0);"
                    + " vec4 gb = vec4(vec3(dot(b.rgb, vec3(0.299, 0.587, 0.114))), 1.0);"
                    + " return progress < 0.3 ? mix(a, ga, progress / 0.3) : progress < 0.7 ? mix(ga, gb, (progress - 0.3) / 0.4) : mix(gb, b, (progress - 0.7) / 0.3);",
            // 26 fly eye
            "vec2 p = uv + (fract(uv * 20.0) - 0.5) * 0.1 * sin(progress * 3.1416); return mix(getFromColor(p), getToColor(p), progress);",
            // 27 glitch displace
            "float n = fract(sin(floor(uv.y * 40.0) * 78.233 + progress * 10.0) * 43758.5); vec2 p = uv + vec2((n - 0.5) * 0.2 * sin(progress * 3.1416), 0.0);"
                    + " return mix(getFromColor(p), getToColor(p), step(0.5, progress));",
            // 28 glitch memories
            "float o = sin(progress * 3.1416) * 0.03; vec2 d = vec2(o, 0.0);"
                    + " vec4 a = vec4(getFromColor(uv + d).r, getFromColor(uv).g, getFromColor(uv - d).b, 1.0);"
                    + " vec4 b = vec4(getToColor(uv + d).r, getToColor(uv).g, getToColor(uv - d).b, 1.0); return mix(a, b, progress);",
            // 29 grid flip
            "float d = fract(sin(dot(floor(uv * 4.0), vec2(12.9898, 78.233))) * 43758.5) * 0.5; float t = clamp((progress - d) * 2.0, 0.0, 1.0);"
                    + " if (abs(fract(uv.x * 4.0) - 0.5) > abs(1.0 - 2.0 * t) * 0.5) return vec4(0.0, 0.0, 0.0, 1.0);"
                    + " return t < 0.5 ? getFromColor(uv) : getToColor(uv);",
            // 30 heart
            "vec2 p = (uv - vec2(0.5, 0.4)) * 2.2 / max(progress, 0.001); p.y = -p.y; float q = dot(p, p) - 1.0;"
                    + " return mix(getFromColor(uv), getToColor(uv), step(q * q * q - p.x * p.x * p.y * p.y * p.y, 0.0));",
            // 31 pixelize
            "float s = 1.0 - abs(progress * 2.0 - 1.0); float n = 100.0 - 90.0 * s; vec2 p = s > 0.01 ? (floor(uv * n) + 0.5) / n : uv;"
                    + " return mix(getFromColor(p), getToColor(p), progress);",
            // 32 kaleidoscope
            "vec2 p = uv - 0.5; float a = mod(atan(p.y, p.x), 1.0472); vec2 k = vec2(cos(a), sin(a)) * length(p) + 0.5;"
                    + " return mix(mix(getFromColor(uv), getToColor(uv), progress), mix(getFromColor(k), getToColor(k), progress), sin(progress * 3.1416));",
            // 33 linear blur
            "vec4 c = vec4(0.0); float s = sin(progress * 3.1416) * 0.02;"
                    + " for (int i = -2; i <= 2; i++) { vec2 p = uv + vec2(float(i) * s, 0.0); c += mix(getFromColor(p), getToColor(p), progress); } return c / 5.0;",
            // 34 luminance melt
            "float l = dot(getFromColor(uv).rgb, vec3(0.299, 0.587, 0.114));"
                    + " return mix(getFromColor(uv + vec2(0.0, progress * l * 0.3)), getToColor(uv), smoothstep(l - 0.1, l + 0.1, progress * 1.2 - 0.1));",
            // 35 morph
            "vec4 a = getFromColor(uv); vec4 b = getToColor(uv); vec2 o = (a.rg + a.b - b.rg - b.b) * 0.1;"
                    + " return mix(getFromColor(uv + o * progress), getToColor(uv - o * (1.0 - progress)), progress);",
            // 36 wave columns
            "vec2 p = uv + vec2(0.0, sin(progress * 3.1416) * 0.1 * sin(floor(uv.x * 8.0))); return mix(getFromColor(p), getToColor(p), progress);",
            // 37 multiply blend
            "vec4 a = getFromColor(uv); vec4 b = getToColor(uv); return progress < 0.5 ? mix(a, a * b, progress * 2.0) : mix(a * b, b, progress * 2.0 - 1.0);",
            // 38 noise dissolve
            "float n = fract(sin(dot(floor(uv * 64.0), vec2(12.9898, 78.233))) * 43758.5); return mix(getFromColor(uv), getToColor(uv), smoothstep(n - 0.1, n + 0.1, progress * 1.2 - 0.1));",
            // 39 pinwheel
            "return mix(getFromColor(uv), getToColor(uv), step(fract(atan(uv.y - 0.5, uv.x - 0.5) * 0.63662 + 1.0), progress));",
            // 40 polar function
            "vec2 p = uv - 0.5; float a = atan(p.y, p.x); return mix(getFromColor(uv), getToColor(uv), step(length(p), progress * (0.7 + 0.2 * cos(5.0 * a))));",
            // 41 polka dots curtain
            "float d = length(fract(uv * 10.0) - 0.5); return mix(getFromColor(uv), getToColor(uv), step(d, progress * 1.5 - length(uv) * 0.5));",
            // 42 radial
            "vec2 p = uv - 0.5; float a = atan(p.x, p.y) / 6.2832 + 0.5; return mix(getFromColor(uv), getToColor(uv), smoothstep(a - 0.02, a + 0.02, progress * 1.04 - 0.02));",
            // 43 random squares
            "float n = fract(sin(dot(floor(uv * 10.0), vec2(12.9898, 78.233))) * 43758.5); return mix(getFromColor(uv), getToColor(uv), step(n, progress));",
            // 44 ripple
            "vec2 d = uv - 0.5; float l = length(d); vec2 p = uv + d / max(l, 0.001) * sin(l * 40.0 - progress * 30.0) * 0.02 * (1.0 - progress);"
                    + " return mix(getFromColor(p), getToColor(p), progress);",
            // 45 rotate scale fade
            "float a = progress * 6.2832; vec2 p = mat2(cos(a), -sin(a), sin(a), cos(a)) * (uv - 0.5) * (1.0 + sin(progress * 3.1416) * 0.5) + 0.5;"
                    + " if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0); return mix(getFromColor(p), getToColor(p), progress);",
            // 46 simple zoom
            "vec2 p = (uv - 0.5) * (1.0 - 0.5 * smoothstep(0.0, 0.8, progress)) + 0.5; return mix(getFromColor(p), getToColor(uv), smoothstep(0.8, 1.0, progress));",
            // 47 squares wire
            "vec2 f = abs(fract(uv * 10.0) - 0.5); float r = clamp(progress * 2.0 - (uv.x + uv.y) * 0.5, 0.0, 1.0) * 0.5;"
                    + " return mix(getFromColor(uv), getToColor(uv), step(max(f.x, f.y), r));",
            // 48 squeeze
            "float y = 0.5 + (uv.y - 0.5) / max(1.0 - progress, 0.001); return y >= 0.0 && y <= 1.0 ? mix(getFromColor(vec2(uv.x, y)), getToColor(uv), progress) : getToColor(uv);",
            // 49 stereo viewer
            "vec2 p = (uv - 0.5) / (1.0 - sin(progress * 3.1416) * 0.2) + 0.5; if (p.x < 0.0 || p.x > 1.0 || p.y < 0.0 || p.y > 1.0) return vec4(0.0, 0.0, 0.0, 1.0);"
                    + " return uv.x < progress ? getToColor(p) : getFromColor(p);",
            // 50 swap
            "return progress < 0.5 ? getFromColor((uv - 0.5) * (1.0 + progress) + 0.5) : getToColor((uv - 0.5) * (2.0 - progress) + 0.5);",
            // 51 swirl
            "vec2 p = uv - 0.5; float a = (1.0 - smoothstep(0.0, 0.5, length(p))) * sin(progress * 3.1416) * 8.0; p = mat2(cos(a), -sin(a), sin(a), cos(a)) * p + 0.5;"
                    + " return mix(getFromColor(p), getToColor(p), progress);",
            // 52 undulating burn out
            "float d = length(uv - 0.5) + sin(uv.x * 20.0) * 0.05 + sin(uv.y * 15.0) * 0.05; float e = progress * 0.9;"
                    + " return mix(getFromColor(uv), getToColor(uv), smoothstep(d - 0.05, d, e)) + vec4(1.0, 0.5, 0.0, 0.0) * (smoothstep(d - 0.1, d, e) - smoothstep(d - 0.05, d, e));",
            // 53 water drop
            "vec2 d = uv - 0.5; float l = length(d); vec2 p = l <= progress ? uv + d * sin(l * 30.0 - progress * 30.0) * 0.03 : uv;"
                    + " return mix(getFromColor(p), getToColor(uv), progress);",
            // 54 wind
            "float r = fract(sin(uv.y * 123.0) * 43758.5) * 0.2; return mix(getFromColor(uv), getToColor(uv), 1.0 - smoothstep(-0.2, 0.0, uv.x * 0.8 + r - progress * 1.2));",
            // 55 window blinds
            "return mix(getFromColor(uv), getToColor(uv), step(fract(uv.y * 10.0), progress));",
            // 56 window slice
            "return mix(getFromColor(uv), getToColor(uv), step(fract(uv.x * 10.0), progress * 1.5 - uv.x * 0.5));",
            // 57 wipe down
            "return mix(getFromColor(uv), getToColor(uv), step(uv.y, progress));",
            // 58 wipe left
            "return mix(getFromColor(uv), getToColor(uv), step(1.0 - uv.x, progress));",
            // 59 wipe right
            "return mix(getFromColor(uv), getToColor(uv), step(uv.x, progress));",
            // 60 wipe up
            "return mix(getFromColor(uv), getToColor(uv), step(1.0 - uv.y, progress));",
            // 61 directional left
            "vec2 p = uv + vec2(progress, 0.0); return p.x < 1.0 ? getFromColor(p) : getToColor(p - vec2(1.0, 0.0));",
            // 62 directional up
            "vec2 p = uv + vec2(0.0, progress); return p.y < 1.0 ? getFromColor(p) : getToColor(p - vec2(0.0, 1.0));",
            // 63 directional right
            "vec2 p = uv - vec2(progress, 0.0); return p.x > 0.0 ? getFromColor(p) : getToColor(p + vec2(1.0, 0.0));",
            // 64 luma displacement
            "float d = texture2D(luma, uv).r; return mix(getFromColor(uv + vec2(progress * d, 0.0)), getToColor(uv - vec2((1.0 - progress) * d, 0.0)), progress);",
            // 65 zoom circle
            "vec2 p = (uv - 0.5) * (1.0 - progress * 0.5) + 0.5; float d = length((uv - 0.5) * vec2(ratio, 1.0));"
                    + " return mix(getFromColor(p), getToColor(uv), smoothstep(0.0, 1.0, progress * 2.0 - d));",
            // 66 diagonal slide
            "vec2 p = uv + vec2(progress); return p.x < 1.0 && p.y < 1.0 ? getFromColor(p) : getToColor(fract(p));",
            // 67 diamond
            "return mix(getFromColor(uv), getToColor(uv), step(abs(uv.x - 0.5) + abs(uv.y - 0.5), progress));",
            // 68 horizontal open
            "return mix(getFromColor(uv), getToColor(uv), step(abs(uv.y - 0.5), progress * 0.5));",
            // 69 vertical open
            "return mix(getFromColor(uv), getToColor(uv), step(abs(uv.x - 0.5), progress * 0.5));",
            // 70 default: smooth fade
            "return mix(getFromColor(uv), getToColor(uv), smoothstep(0.0, 1.0, progress));",
    };

    /** The first n transition functions (71 exist). */
    public static String[] getStrings(int n) {
        // n must lie between 0 and 71: n = 0 gives an empty array, a negative n makes the
        // allocation throw NegativeArraySizeException, and any n above 71 throws
        // ArrayIndexOutOfBoundsException once the loop reaches BODIES[71].
        String[] strings = new String[n];
        // Entries keep BODIES order, so strings[i] is always effect i and a smaller n only drops
        // the highest-numbered effects.
        for (int i = 0; i < n; i++) {
            // Each body holds just the inside of the function; the wrapper adds the name and
            // signature every body is written against. For i = 23 the result is vec4
            // transition(vec2 uv) { return mix(getFromColor(uv), getToColor(uv), progress); }.
            // Traced for i = 59 at progress 0.3: step(uv.x, 0.3) is 1 at uv.x 0.2, choosing the
            // incoming colour, and 0 at uv.x 0.5, keeping the outgoing one. For 24 at progress
            // 0.25 the pixel is halfway from the outgoing slide to black; at 0.75, halfway from
            // black to the incoming slide.
            strings[i] = "vec4 transition(vec2 uv) { " + BODIES[i] + " }";
        }
        // A new array each call, so callers may change it without touching later results.
        return strings;
    }

    /** Two triangles covering clip space, x/y pairs for glDrawArrays(GL_TRIANGLES, 0, 6). */
    public static float[] quadVertices() {
        // The first triangle is (-1,-1), (1,-1), (-1,1) and the second is (-1,1), (1,1), (1,-1);
        // they share the diagonal from (1,-1) to (-1,1) and together cover the viewport corner to
        // corner. The two wind in opposite directions, so the full quad appears only while
        // GL_CULL_FACE is disabled, which is the GL default. A fresh array is built per call, so
        // callers may modify it.
        return new float[]{-1f, -1f, 1f, -1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f, 1f};
    }

    /**
     * Gives the same fresh twelve-float array as quadVertices: six vertices of two components
     * each.
     */
    public static float[] createVertexCoords() {
        return quadVertices();
    }

    /** The slide textures are NPOT without mipmaps: linear filtering, clamped edges. */
    public static void setTextureParameters() {
        // Acts on the texture bound to GL_TEXTURE_2D on the active unit, so it must follow
        // glBindTexture with a current context. A LINEAR minification filter needs no mipmap
        // levels; with the default mipmap filter, an OpenGL ES 2.0 texture without mipmaps is
        // incomplete and samples as black.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // OpenGL ES 2.0 also treats a non-power-of-two texture as incomplete under the default
        // REPEAT wrap, so both axes must clamp.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Logs a pending GL error, then sets the parameters of the bound texture. */
    public static void checkGlError() {
        // glGetError returns and clears a single error flag, so one call logs at most one pending
        // error; any others wait for the next check.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            // Only logged, never thrown, so rendering carries on after an error.
            Log.e(TAG, "glError " + error);
        }
        // Runs whether or not an error was found, so every call also reapplies the filter and wrap
        // settings to whatever texture is bound at that moment.
        setTextureParameters();
    }

    /** Restores the pixel-store state after a frame. */
    public static void finishFrame(int width) {
        // When RenderFlags.skipRowLength is set, the row length is left as it is; otherwise it
        // goes back to 0, which means each row is as long as the width given to the upload.
        if (!RenderFlags.skipRowLength) {
            GLES20.glPixelStorei(UNPACK_ROW_LENGTH, 0);
        }
        // 4 is the GL default: every source row is taken to start on a 4-byte boundary, so a
        // 3-pixel RGB row of 9 bytes is read as 12. Restoring it hands later uploads the default
        // layout.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4);
    }

    /**
     * Runs the same steps as finishFrame, passing width through unchanged.
     */
    public static void resetPixelStore(int width) {
        finishFrame(width);
    }
}
