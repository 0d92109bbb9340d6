package it.mm.android.securememo.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the item details that an inventory query brought back.
 */
public class Inventory {

    private final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    void add(SkuDetails d) {
        details.put(d.sku, d);
    }

    void add(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    public SkuDetails getSkuDetails(String sku) {
        return details.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
