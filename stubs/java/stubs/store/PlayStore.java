/*
 * Stands in for the Google Play store app, the billing service that Play Billing's BillingClient
 * talks to: a BillingClient that answers from a product catalogue the store keeps (addProduct).
 * Purchases are not paid: a purchase flow ends with USER_CANCELED. Only a test may set paid, and
 * then the store records a paid purchase that can be consumed or acknowledged once. BaseEndpoints
 * installs it through the setting "sdk.store" (GooglePayManager.STORE_PROPERTY) when the stub
 * server starts. Written against Play Billing 8.0.0 (it reads the request objects through that
 * version's accessors).
 */
package stubs.store;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlayStore extends BillingClient {
    private static final Map<String, JSONObject> CATALOGUE = new ConcurrentHashMap<>();
    private static final Map<String, Purchase> OWNED = new ConcurrentHashMap<>();
    private static volatile boolean paid;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    public PlayStore(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** Puts a product on sale: "inapp" or "subs", its price in micros and currency. */
    public static void addProduct(String productId, String type, long priceMicros, String currency) {
        try {
            JSONObject price = new JSONObject().put("priceAmountMicros", priceMicros).put("priceCurrencyCode", currency)
                    .put("formattedPrice", String.format(java.util.Locale.US, "%s %.2f", currency, priceMicros / 1e6));
            JSONObject json = new JSONObject().put("productId", productId).put("type", type).put("title", productId)
                    .put("name", productId).put("description", productId);
            if (ProductType.SUBS.equals(type)) {
                JSONObject phase = new JSONObject(price.toString()).put("billingPeriod", "P1M").put("recurrenceMode", 1);
                JSONObject offer = new JSONObject().put("basePlanId", "monthly").put("offerIdToken", "offer-" + productId)
                        .put("pricingPhases", new org.json.JSONArray().put(phase));
                json.put("subscriptionOfferDetails", new org.json.JSONArray().put(offer));
            } else {
                json.put("oneTimePurchaseOfferDetails", price.put("offerIdToken", "offer-" + productId));
            }
            CATALOGUE.put(productId, json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: purchases are paid from now on (true) or not (false, the default). */
    public static void setPaid(boolean value) {
        paid = value;
    }

    /** The paid purchases not yet consumed. */
    public static List<Purchase> owned() {
        return new ArrayList<>(OWNED.values());
    }

    public static void reset() {
        CATALOGUE.clear();
        OWNED.clear();
        paid = false;
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static ProductDetails details(JSONObject json) {
        try {
            Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
            c.setAccessible(true);
            return c.newInstance(json.toString());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void startConnection(BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public int getConnectionState() {
        return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener l) {
        List<ProductDetails> found = new ArrayList<>();
        List<UnfetchedProduct> missing = new ArrayList<>();
        for (Object o : params.zza()) {
            QueryProductDetailsParams.Product p = (QueryProductDetailsParams.Product) o;
            JSONObject json = CATALOGUE.get(p.zza());
            if (json != null && json.optString("type").equals(p.zzb())) {
                found.add(details(json));
            } else {
                try {
                    missing.add(UnfetchedProduct.fromJson(new JSONObject().put("productId", p.zza())
                            .put("type", p.zzb()).put("statusCode", 3).toString()));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK, ""),
                QueryProductDetailsResult.create(found, missing)));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "not paid"), null));
            return result(BillingResponseCode.OK, "");
        }
        ProductDetails product = ((BillingFlowParams.ProductDetailsParams) params.zzk().get(0)).zza();
        try {
            String token = UUID.randomUUID().toString();
            JSONObject json = new JSONObject().put("orderId", "GPA." + token.substring(0, 8))
                    .put("packageName", context.getPackageName()).put("productId", product.getProductId())
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", token).put("obfuscatedProfileId", params.zzf()).put("quantity", 1)
                    .put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), "store-signature");
            OWNED.put(token, purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result(BillingResponseCode.OK, "");
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
        boolean known = OWNED.remove(params.getPurchaseToken()) != null;
        main.post(() -> l.onConsumeResponse(result(known ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, ""),
                params.getPurchaseToken()));
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
        boolean known = OWNED.remove(params.getPurchaseToken()) != null;
        main.post(() -> l.onAcknowledgePurchaseResponse(
                result(known ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "")));
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener l) {
        List<Purchase> list = owned();
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), list));
    }

    private BillingResult unsupported() {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "not offered by the store stand-in");
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return unsupported();
    }

    @Override
    public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) {
        return unsupported();
    }

    @Override
    public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) {
        return unsupported();
    }

    @Override
    public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) {
        return unsupported();
    }

    @Override
    public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {
        l.onAlternativeBillingOnlyTokenResponse(unsupported(), null);
    }

    @Override
    public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {
        l.onExternalOfferReportingDetailsResponse(unsupported(), null);
    }

    @Override
    public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {
        // the store account's country: this device's region
        try {
            java.lang.reflect.Method config = BillingConfig.class.getDeclaredMethod("forCountryCode", String.class);
            config.setAccessible(true);
            BillingConfig answer = (BillingConfig) config.invoke(null, java.util.Locale.getDefault().getCountry());
            main.post(() -> l.onBillingConfigResponse(result(BillingResponseCode.OK, ""), answer));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {
        l.onAlternativeBillingOnlyAvailabilityResponse(unsupported());
    }

    @Override
    public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {
        l.onExternalOfferAvailabilityResponse(unsupported());
    }
}
