package com.ml.planik;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The licence state: which products were bought (or granted by a partner app) and the shop's
 * prices. Everything lives in a {@link Store}, read again on every check, so instances made at
 * different times agree. Nothing is granted by default: each access needs a stored purchase.
 */
public class FeatureManager {

    /**
     * Keeps the state between runs. A null value removes the key.
     */
    public interface Store {
        String get(String key);

        void put(String key, String value);
    }

    /**
     * Products of the shop. The key is the SKU; price is positive for products sold in the shop
     * and 0 for those only granted by a partner app.
     */
    public enum Feature {
        BASIC("basic", 1), FULL("full", 2), FULLUPGRADE("fullupgrade", 1), POLYGON("polygon", 0);

        public final String key;
        public final int price;

        Feature(String key, int price) {
            this.key = key;
            this.price = price;
        }

        /**
         * Returns null for a key that is no product.
         */
        public static Feature fromKey(String key) {
            for (Feature f : values()) {
                if (f.key.equals(key)) {
                    return f;
                }
            }
            return null;
        }
    }

    /**
     * One shop price as the store reports it.
     */
    public static class PriceInfo {
        public final String sku;
        public final String price;
        public final long priceMicros;

        public PriceInfo(String sku, String price, long priceMicros) {
            this.sku = sku;
            this.price = price;
            this.priceMicros = priceMicros;
        }
    }

    /** SKU to purchase data, as the shop reported them. */
    private static final String PURCHASES = "purchases";
    /** SKU to data of grants made outside the shop (partner apps); a shop refresh keeps them. */
    private static final String GRANTS = "grants";
    /** SKU to formatted price. */
    private static final String PRICES = "prices";

    private final Store store;

    private FeatureManager(Store store) {
        this.store = store;
    }

    public static FeatureManager fromStore(Store store) {
        return new FeatureManager(store);
    }

    private JSONObject read(String key) {
        String s = store.get(key);
        if (s != null) {
            try {
                return new JSONObject(s);
            } catch (JSONException ignored) {
                // a damaged entry counts as empty
            }
        }
        return new JSONObject();
    }

    private void write(String key, JSONObject value) {
        store.put(key, value.length() == 0 ? null : value.toString());
    }

    public boolean hasFeature(String sku) {
        return sku != null && (read(PURCHASES).has(sku) || read(GRANTS).has(sku));
    }

    public boolean hasFeature(Feature feature) {
        return feature != null && hasFeature(feature.key);
    }

    public boolean hasBasicAccess() {
        return hasFeature(Feature.BASIC);
    }

    /**
     * The upgrade is sold to owners of the basic product and gives the same as the full one.
     */
    public boolean hasFullAccess() {
        return hasFeature(Feature.FULL) || hasFeature(Feature.FULLUPGRADE);
    }

    public boolean hasPolygon() {
        return hasFeature(Feature.POLYGON);
    }

    public boolean hasAnyAccess() {
        return getFeatureMask() != 0;
    }

    /**
     * Any product stops the ads.
     */
    public boolean showsAds() {
        return !hasAnyAccess();
    }

    /**
     * One bit per owned product, by its order in {@link Feature}.
     */
    public int getFeatureMask() {
        int mask = 0;
        for (Feature f : Feature.values()) {
            if (hasFeature(f)) {
                mask |= 1 << f.ordinal();
            }
        }
        return mask;
    }

    /** Catalogue and capture features, granted under their own SKU. */
    public boolean hasRtk() {
        return hasFeature("rtk");
    }

    public boolean hasOhs() {
        return hasFeature("ohs");
    }

    public boolean hasGuymin() {
        return hasFeature("guymin");
    }

    public boolean hasHelitech() {
        return hasFeature("helitech");
    }

    public boolean hasScreenshot() {
        return hasFeature("screenshot");
    }

    /**
     * The shop's formatted price, or "" before the shop reported it.
     */
    public String getPrice(Feature feature) {
        return read(PRICES).optString(feature.key, "");
    }

    public void storePrices(List<PriceInfo> prices) {
        JSONObject stored = read(PRICES);
        try {
            for (PriceInfo p : prices) {
                stored.put(p.sku, p.price);
            }
        } catch (JSONException e) {
            return;
        }
        write(PRICES, stored);
    }

    /**
     * Stores one activated purchase. A grant (from a partner app rather than the shop) survives
     * {@link #updatePurchases}. Returns the products it gave anew, or, when the server said the
     * purchase was already owned, the product even if it was stored before.
     */
    public List<Feature> applyPurchases(String sku, String purchaseData, boolean grant, boolean alreadyOwned) {
        boolean had = hasFeature(sku);
        String key = grant ? GRANTS : PURCHASES;
        JSONObject stored = read(key);
        try {
            stored.put(sku, purchaseData == null ? "" : purchaseData);
        } catch (JSONException e) {
            return Collections.emptyList();
        }
        write(key, stored);
        Feature f = Feature.fromKey(sku);
        List<Feature> result = new ArrayList<>(1);
        if (f != null && (!had || alreadyOwned)) {
            result.add(f);
        }
        return result;
    }

    /**
     * Takes a product away, bought or granted.
     */
    public void removePurchases(String sku) {
        for (String key : new String[]{PURCHASES, GRANTS}) {
            JSONObject stored = read(key);
            if (stored.remove(sku) != null) {
                write(key, stored);
            }
        }
    }

    /**
     * Replaces the shop's purchases with the list it reports now (SKU to purchase data); grants
     * stay. When changed is not null, it receives each product gained or lost.
     */
    public void updatePurchases(Map<String, String> purchases, List<Feature> changed) {
        int before = getFeatureMask();
        JSONObject stored = new JSONObject();
        try {
            for (Map.Entry<String, String> e : purchases.entrySet()) {
                stored.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        write(PURCHASES, stored);
        if (changed != null) {
            int diff = before ^ getFeatureMask();
            for (Feature f : Feature.values()) {
                if ((diff & (1 << f.ordinal())) != 0) {
                    changed.add(f);
                }
            }
        }
    }

    /**
     * The owned SKUs and the known prices, as the sync server and the pricing page read them.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray owned = new JSONArray();
        for (String key : new String[]{PURCHASES, GRANTS}) {
            for (Iterator<String> it = read(key).keys(); it.hasNext(); ) {
                owned.put(it.next());
            }
        }
        JSONObject json = new JSONObject();
        json.put("features", owned);
        json.put("prices", read(PRICES));
        return json;
    }

    /**
     * Like {@link #toJson()}, or null when it fails.
     */
    public String toJsonString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
