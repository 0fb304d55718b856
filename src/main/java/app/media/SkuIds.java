/*
 * Builds lists of store product ids by putting a fixed prefix before short names, and returns a
 * new mutable list on every call.
 */
package app.media;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The store's product ids: in-app products, subscriptions and the premium offers. */
public class SkuIds {
    private static final String PREFIX = "com.slideshow.iap.";

    public static List<String> getSkus(String type) {
        // Any type other than "subs", null included, falls through to the in-app product list.
        if ("subs".equals(type)) {
            return ids("sub_1month", "sub_12month");
        }
        return ids("remove_ads", "remove_watermark", "unlock_all_transition", "unlock_all_video_resolution", "buy_premium");
    }

    public static List<String> getPremiumSkus() {
        return ids("buy_premium", "buy_premium.off_10", "buy_premium.off_20", "buy_premium.off_30");
    }

    private static List<String> ids(String... names) {
        List<String> skus = new ArrayList<>();
        // For example "remove_ads" becomes "com.slideshow.iap.remove_ads".
        for (String name : names) skus.add(PREFIX + name);
        return skus;
    }
}
