/*
 * A revenue event: what was bought, for how much, in which currency.
 */
package com.galnotra.sdk.report.dap;

import org.json.JSONException;
import org.json.JSONObject;

public class DAPPurchaseEvent extends DAPEvent {
    private final String productId;
    private final double price;
    private final String currency;

    public DAPPurchaseEvent(String eventName, String productId, double price, String currency) {
        super(eventName);
        this.productId = productId;
        this.price = price;
        this.currency = currency;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The three keys sit at the top level beside event and params, not inside params.
        // org.json's put rejects a NaN or infinite price with a JSONException.
        return super.toJson().put("product_id", productId).put("price", price).put("currency", currency);
    }
}
