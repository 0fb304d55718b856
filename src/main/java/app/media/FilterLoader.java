/*
 * Builds one label per shader: index 0 is "None" and each other index i is "Filter i". For
 * example, three shaders give None, Filter 1, Filter 2.
 */
package app.media;

import java.util.ArrayList;

import media.ShaderSources;

/**
 * Names of the slide colour filters, one per shader of ShaderSources.filters().
 */
public class FilterLoader {
    public static ArrayList<String> getFilterNames() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < ShaderSources.filters().size(); i++) {
            names.add(i == 0 ? "None" : "Filter " + i);
        }
        return names;
    }
}
