/*
 * A fixed table of GLSL source strings indexed by filter number. Every entry passes alpha through
 * and returns colour in 0..1 for inputs in 0..1.
 */
package app.media;

/**
 * Colour filters for the video editor, one GLSL function {@code vec4 applyFilter(vec4 c)} each; the
 * renderer puts the chosen one into its fragment shader. [0] leaves the colour as it is. The order
 * is the order of the filter list (string-array video_filter_names).
 */
public class GlFilterShaders {

    /**
     * Worked values per channel: contrast maps 0.25 to 0.15 and 0.75 to 0.85. Faded maps white to
     * 0.95 and black to 0.1, so it needs no clamp. Warm, cool, sepia and contrast can exceed 1
     * (sepia sends white to about 1.35) and so clamp.
     */
    public static final String[] allShaders = {
            "vec4 applyFilter(vec4 c) { return c; }",
            // grey
            "vec4 applyFilter(vec4 c) { float l = dot(c.rgb, vec3(0.299, 0.587, 0.114)); return vec4(vec3(l), c.a); }",
            // sepia
            "vec4 applyFilter(vec4 c) { return vec4(clamp(vec3(dot(c.rgb, vec3(0.393, 0.769, 0.189)),"
                    + " dot(c.rgb, vec3(0.349, 0.686, 0.168)), dot(c.rgb, vec3(0.272, 0.534, 0.131))), 0.0, 1.0), c.a); }",
            // invert
            "vec4 applyFilter(vec4 c) { return vec4(1.0 - c.rgb, c.a); }",
            // warm
            "vec4 applyFilter(vec4 c) { return vec4(clamp(c.rgb * vec3(1.1, 1.0, 0.85), 0.0, 1.0), c.a); }",
            // cool
            "vec4 applyFilter(vec4 c) { return vec4(clamp(c.rgb * vec3(0.85, 1.0, 1.15), 0.0, 1.0), c.a); }",
            // faded
            "vec4 applyFilter(vec4 c) { float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));"
                    + " return vec4(mix(vec3(l), c.rgb, 0.5) * 0.85 + 0.1, c.a); }",
            // contrast
            "vec4 applyFilter(vec4 c) { return vec4(clamp((c.rgb - 0.5) * 1.4 + 0.5, 0.0, 1.0), c.a); }"
    };
}
