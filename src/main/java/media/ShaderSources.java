/*
 * Holds GLSL fragment text: a fixed list of applyFilter functions, one per filter type, and two
 * main() bodies that filter the transition colour and cover it with the frame overlay. The video
 * body first screen-blends the background video, which only brightens: a slide value of 0.5 and a
 * video value of 0.5 give 1 - 0.5 * 0.5 = 0.75. Both bodies rely on the template defining _uv,
 * transition and frameX, and the video body also needs videoTexture.
 */
package media;

import java.util.Arrays;
import java.util.List;

/**
 * GLSL pieces for the fragment template of XRender.getStringShader(): the colour filters
 * (second slot, indexed by Slide.type, each defines applyFilter) and the main() functions
 * (third slot) that blend transition, filter, background video and the frame overlay frameX.
 */
public class ShaderSources {

    /**
     * The list position is the stored type number, so reordering entries would change what an
     * existing slide shows. Some filters push channels past 1.0; for example, contrast maps 0.8 to
     * 0.905 and 0.9 to 1.04.
     */
    private static final List<String> FILTERS = Arrays.asList(
            // 0 none
            "vec4 applyFilter(vec4 c) { return c; }",
            // 1 grey
            "vec4 applyFilter(vec4 c) { return vec4(vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114))), c.a); }",
            // 2 sepia
            "vec4 applyFilter(vec4 c) { float g = dot(c.rgb, vec3(0.299, 0.587, 0.114)); return vec4(g * vec3(1.07, 0.74, 0.43), c.a); }",
            // 3 invert
            "vec4 applyFilter(vec4 c) { return vec4(1.0 - c.rgb, c.a); }",
            // 4 warm
            "vec4 applyFilter(vec4 c) { return vec4(c.rgb * vec3(1.1, 1.0, 0.85), c.a); }",
            // 5 cool
            "vec4 applyFilter(vec4 c) { return vec4(c.rgb * vec3(0.85, 1.0, 1.1), c.a); }",
            // 6 bright
            "vec4 applyFilter(vec4 c) { return vec4(c.rgb + 0.12, c.a); }",
            // 7 contrast
            "vec4 applyFilter(vec4 c) { return vec4((c.rgb - 0.5) * 1.35 + 0.5, c.a); }",
            // 8 vivid
            "vec4 applyFilter(vec4 c) { float g = dot(c.rgb, vec3(0.299, 0.587, 0.114)); return vec4(mix(vec3(g), c.rgb, 1.6), c.a); }",
            // 9 faded
            "vec4 applyFilter(vec4 c) { return vec4(mix(c.rgb, vec3(0.55), 0.3), c.a); }",
            // 10 vintage
            "vec4 applyFilter(vec4 c) { float g = dot(c.rgb, vec3(0.299, 0.587, 0.114)); return vec4(mix(c.rgb, g * vec3(1.07, 0.74, 0.43), 0.5), c.a); }",
            // 11 noir
            "vec4 applyFilter(vec4 c) { float g = dot(c.rgb, vec3(0.299, 0.587, 0.114)); return vec4(vec3(smoothstep(0.2, 0.8, g)), c.a); }");

    /**
     * The slide is scaled by 1 - frame.a before frame.rgb is added, so an opaque frame pixel
     * replaces the slide and a transparent black one leaves it as is. Alpha is always written as
     * 1.0.
     */
    public static final String imageSource = "void main() {\n"
            + "  vec4 color = applyFilter(transition(_uv));\n"
            + "  vec4 frame = texture2D(frameX, _uv);\n"
            + "  gl_FragColor = vec4(color.rgb * (1.0 - frame.a) + frame.rgb, 1.0);\n"
            + "}\n";

    /** Like imageSource, with the looping background video screen-blended over the slides. */
    public static final String videoSource = "void main() {\n"
            + "  vec4 color = applyFilter(transition(_uv));\n"
            + "  vec3 video = texture2D(videoTexture, vec2(_uv.x, 1.0 - _uv.y)).rgb;\n"
            + "  color.rgb = 1.0 - (1.0 - color.rgb) * (1.0 - video);\n"
            + "  vec4 frame = texture2D(frameX, _uv);\n"
            + "  gl_FragColor = vec4(color.rgb * (1.0 - frame.a) + frame.rgb, 1.0);\n"
            + "}\n";

    /**
     * Arrays.asList gives a fixed-size list, so calling add or remove on the result throws
     * UnsupportedOperationException.
     */
    public static List<String> filters() {
        return FILTERS;
    }
}
