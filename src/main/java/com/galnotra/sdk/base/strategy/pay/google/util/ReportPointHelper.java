/*
 * Static helpers that turn billing events into debug or trace log lines. The purchase report
 * builds a key-value map from an order list, splitting acknowledged orders into success and
 * failure by their delivery status. Most other helpers format the sku type, product ids, request
 * outcome or cached orders into one message string. Every method catches its own exceptions and
 * logs them, so reporting never throws to the caller.
 */
package com.galnotra.sdk.base.strategy.pay.google.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.galnotra.sdk.base.strategy.pay.google.model.GoogleOrder;
import com.galnotra.sdk.common.util.LLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 上报帮助类
 */
public class ReportPointHelper {

    /**
     * Tag values compared by reportPurchasePoint. Only TAG_ACKED_ORDERS changes the map layout;
     * any other tag logs the plain order list.
     */
    public static final String TAG_ACKED_ORDERS = "acked_orders";
    public static final String TAG_NEED_ACK_ORDERS = "need_ack_orders";
    public static final String TAG_ACK_ORDER_FAILED = "ack_order_failed";

    /**
     * 订单状态
     *
     * @param tag    tag
     * @param orders orders
     */
    public static void reportPurchasePoint(String tag, List<GoogleOrder> orders) {
        try {
            // Nothing is logged unless GooglePayUtils.isNotEmpty accepts the list.
            if (GooglePayUtils.isNotEmpty(orders)) {
                HashMap<String, String> map = new HashMap<String, String>();
                String count = String.valueOf(orders.size());
                map.put("count", count);
                // tag must be non-null. A null tag throws here, and the catch below only logs it.
                if (tag.contentEquals(TAG_ACKED_ORDERS)) {
                    // 需要上报成功和失败分类
                    JsonArray successOrders = new JsonArray();
                    JsonArray failedOrders = new JsonArray();
                    int successCount = 0;
                    for (GoogleOrder order : orders) {
                        JsonObject jsonObject = GooglePayUtils.getGoogleOrderJsonObject(order);
                        int appDeliverStatus = order.getLilithOrderStatus();
                        // Status 0 counts as delivered; any other value lands in failed_orders.
                        // Three orders with statuses 0, 2 and 0 give count 3 and success_count 2.
                        if (appDeliverStatus == 0) {
                            successCount++;
                            successOrders.add(jsonObject);
                        } else {
                            failedOrders.add(jsonObject);
                        }
                    }
                    map.put("success_count", String.valueOf(successCount));
                    map.put("success_orders", successOrders.toString());
                    map.put("failed_orders", failedOrders.toString());
                } else {
                    map.put("orders", GooglePayUtils.getOrderListJsonArray(orders));
                }
                // The map is written only to the debug log under this fixed label; the tag itself
                // is not part of the output.
                String eventName = "AliLogTrackInteriorManager reportPurchasePoint >> ";
                LLog.d(eventName, map.toString());
            }
        } catch (Exception e) {
            LLog.e("reportConsumePoint", e.toString());
        }
    }

    /**
     * 订单状态
     *
     * @param tag       tag
     * @param errorCode errorCode
     * @param errorInfo errorInfo
     */
    public static void reportPurchaseFailedPoint(String tag, int errorCode, String errorInfo) {
        try {
            if (!TextUtils.isEmpty(errorInfo)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("error_info", errorInfo);
                String code = String.valueOf(errorCode);
                map.put("error_code", code);
                LLog.re(tag, "purchase_failed >> " + map);
            }
        } catch (Exception e) {
            LLog.e("purchaseFailedPoint", e.toString());
        }
    }

    /**
     * 查询商品
     *
     * @param tag       tag
     * @param skuType   skuType
     * @param productId productId
     */
    public static void reportQueryItems(String tag, String skuType, String[] productId) {
        try {
            // A null array prints as null. Otherwise Arrays.asList gives a bracketed form such as
            // [a, b].
            String msg = "skuType=" + skuType + " productIds=" + (productId == null ? "null" : Arrays.asList(productId));
            LLog.reportTraceLog(tag, "queryItems start >> " + msg);
        } catch (Exception e) {
            LLog.re(tag, "google_pay_manager_query_items_v5 fail", e);
        }
    }

    /**
     * 请求下单 结果
     *
     * @param tag  tag
     * @param type payType
     */
    public static void reportPayRequest(String tag, String skuType, boolean success, int cmd, int from, int type, String errorMessage) {
        try {
            // A null or empty sku type or message prints as null, so the line always carries every
            // field.
            String msg = "skuType=" + (TextUtils.isEmpty(skuType) ? "null" : skuType) + " from=" + from + " payType=" + type + " mCmd=" + cmd +
                    " response=" + (TextUtils.isEmpty(errorMessage) ? "null" : errorMessage);

            // Success goes to the trace log and failure to LLog.re, both with the same message
            // body.
            if (success) {
                String scene = "pay_request_success";
                LLog.reportTraceLog(tag, scene + " >> " + msg);
            } else {
                String scene = "pay_request_failed";
                LLog.re(tag, scene + " >> " + msg);
            }
        } catch (Exception e) {
            LLog.re(tag, "pay_request thread fail", e);
        }
    }

    /**
     * 上报 OOAP缓存 pid集合
     *
     * @param tag      tag
     * @param ooapList ooapList
     */
    public static void reportOOAPCache(String tag, Map<String, GoogleOrder> ooapList) {
        try {
            if (ooapList != null && !ooapList.isEmpty()) {
                StringBuilder value = new StringBuilder();
                // value keeps growing across entries and is logged inside the loop, so each trace
                // line repeats all earlier entries. With two entries, the second line holds the
                // size plus both product ids.
                value.append(" ooap cache size=").append(ooapList.size());
                for (Map.Entry<String, GoogleOrder> entry : ooapList.entrySet()) {
                    String productId = entry.getKey();
                    GoogleOrder order = entry.getValue();
                    value.append(" productId= ").append(TextUtils.isEmpty(productId) ? "null" : productId);
                    // A null order adds only its product id; a non-null order is appended through
                    // its toString.
                    if (order != null) {
                        value.append(" 缓存的ooap商品 order= ").append(order);
                    }
                    LLog.reportTraceLog(tag, "reportOOAPCache start >> " + value);
                }
            }
        } catch (Exception e) {
            LLog.re(tag, "reportOOAPCache fail", e);
        }
    }

}
