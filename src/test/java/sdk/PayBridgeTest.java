package sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubs.game.NativeGame;
import stubs.store.PlayStore;

/** P1, P2: purchase and price query through the bridge (the store stand-in answers unpaid). */
@RunWith(RobolectricTestRunner.class)
public class PayBridgeTest {
    @Test
    public void unpaidPurchaseReportsFailWithTheOrder() throws Exception {
        PlayStore.addProduct("gem_100", "inapp", 120_000_000L, "JPY");
        SdkTestSupport.startAndAnswerTerms(true);
        SdkTestSupport.game("login");
        GameStarter.callApp("setExtraData", "\"extra\":\"{\\\"region\\\":\\\"jp\\\"}\"");

        GameStarter.sendMessage(2, "gem_100", "order-1", "0.99", new JSONObject().put("forceIAP", true).toString());

        String[] pay = SdkTestSupport.game("pay");
        assertEquals("fail", pay[1]);
        assertEquals("order-1", pay[3]);
    }

    @Test
    public void pricesOfProductsAndSubscriptionsComeSeparately() throws Exception {
        PlayStore.addProduct("gem_100", "inapp", 120_000_000L, "JPY");
        PlayStore.addProduct("month_sub_1", "subs", 600_000_000L, "JPY");
        SdkTestSupport.startAndAnswerTerms(true);

        GameStarter.sendMessage(15, "[\"gem_100\",\"month_sub_1\"]");

        List<String[]> answers = SdkTestSupport.until(() -> {
            List<String[]> m = NativeGame.messages().stream().filter(x -> x[0].equals("querySku")).collect(Collectors.toList());
            return m.size() == 2 ? m : null;
        });
        JSONObject prices = new JSONObject();
        for (String[] answer : answers) {
            JSONObject one = new JSONObject(answer[1]);
            assertEquals(1, one.length());
            prices.put(one.keys().next(), one.get(one.keys().next()));
        }
        assertTrue(prices.getString("gem_100").contains("120"));
        assertTrue(prices.getString("month_sub_1").contains("600"));
    }
}
