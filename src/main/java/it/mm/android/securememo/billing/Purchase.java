package it.mm.android.securememo.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON and the signature over that JSON.
 */
public class Purchase {

    private final String sku;
    private final int purchaseState;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.sku = o.getString("productId");
        this.purchaseState = o.optInt("purchaseState");
    }

    public String getSku() {
        return sku;
    }

    /**
     * 0 purchased, 1 canceled, 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }
}
