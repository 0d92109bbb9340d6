/*
 * Parses one entry of the store's DETAILS_LIST. A missing productId throws JSONException, while a
 * missing price reads as an empty string.
 */
package it.mm.android.securememo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store's details of one item.
 */
public class SkuDetails {

    final String sku;
    private final String price;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.getString("productId");
        this.price = o.optString("price");
    }

    public String getPrice() {
        return price;
    }
}
