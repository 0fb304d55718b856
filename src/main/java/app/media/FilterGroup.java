/*
 * A Filter made of other filters. The list is kept as given, not copied, so addFilter and the
 * caller's list change the same list.
 */
package app.media;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Applies its filters one after another, in list order.
 */
public class FilterGroup extends Filter {
    private final List<Filter> filters;

    public FilterGroup(List<Filter> filters) {
        this.filters = filters;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public void addFilter(Filter filter) {
        filters.add(filter);
    }

    @Override
    public Bitmap apply(Bitmap src) {
        Bitmap out = src;
        for (Filter filter : filters) {
            out = filter.apply(out);
        }
        // With no filters, out is still src, so a copy is returned and apply still yields a new
        // bitmap.
        return out == src ? src.copy(Bitmap.Config.ARGB_8888, true) : out;
    }
}
