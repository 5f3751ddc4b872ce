/*
 * Dispatches coded messages to the Platform singleton or to sdk.SDKHelper. A sender sets msg.what
 * to one of the MSG_CODE constants and msg.obj to a Bundle whose string arguments sit under "msg1"
 * and "msg2". handleMessage compares msg.what against each code in one if/else chain, converts
 * those strings and forwards them: JSON objects are flattened into Bundles, JSON arrays become
 * String arrays, and "|"-separated tags become lists. A code with no branch is only logged.
 * Because this is a Handler, each call runs on the thread of the Looper it is bound to.
 */
package sh.galvadex.hgame;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler extends Handler {
    /**
     * Tag used for every debug log line this handler writes.
     */
    private static final String TAG = "hgame";
    /**
     * These values are what a sender must put in msg.what. They are not contiguous, are not
     * declared in numeric order, and the chain tests them in a different order again, so only
     * their uniqueness matters; a new code needs an unused number plus a matching branch.
     */
    private static final int MSG_CODE_LOGIN = 1;
    private static final int MSG_CODE_PAY = 2;
    private static final int MSG_CODE_FAQ = 3;
    private static final int MSG_CODE_CONVERSATION = 4;
    private static final int MSG_CODE_TERMS_Of_SERVICE = 5;
    private static final int MSG_CODE_SWITCH_OR_LINK = 6;
    private static final int MSG_CODE_GET_DEVICE_INFO = 7;
    private static final int MSG_CODE_UA_REPORT_REVENUE = 8;
    private static final int MSG_CODE_UA_REPORT = 9;
    private static final int MSG_CODE_REPORT = 10;
    private static final int MSG_CODE_CONVERSATION_EXTRA_INFO = 14;
    private static final int MSG_CODE_QUERY_SKU = 15;
    private static final int MSG_CODE_SET_LANGUAGE = 12;
    private static final int MSG_CODE_SHARE_TO_FRIEND = 20;
    private static final int MSG_CODE_QUERY_MYCARD_CASH = 21;
    private static final int MSG_CODE_THIRD_PARTY_CHARGE = 22;
    private static final int MSG_CODE_THIRD_PARTY_PAY = 23;
    private static final int MSG_CODE_LINK = 25;
    private static final int MSG_CODE_SHARE_TO_WECHAT = 26;
    private static final int MSG_CODE_SHARE_TO_QQ = 27;
    private static final int MSG_CODE_CONSUME_GOODS = 28;
    private static final int MSG_CODE_GEN_SHARE_QRCODE = 29;
    private static final int MSG_CODE_SHOW_IDCER = 30;
    private static final int MSG_CODE_REPORT_TO_ALICLOUD = 31;
    private static final int MSG_CODE_LILITH_VIP_INFO = 32;
    private static final int MSG_CODE_SHARE_TO_Weibo = 33;
    private static final int MSG_CODE_OPEN_BIG_VIP = 36;
    private static final int MSG_CODE_GET_LILITH_VIP_INFO = 37;
    private static final int MSG_CODE_SEND_PHONE_CODE = 38;
    private static final int MSG_CODE_SEND_EMAIL_CODE = 39;
    private static final int MSG_CODE_AUTHORIZE_THIRD_ABROAD_CODE = 40;
    private static final int MSG_CODE_LOGIN_OR_REGISTER = 41;
    private static final int MSG_CODE_BIND_PHONE = 42;
    private static final int MSG_CODE_BIND_EMAIL = 43;
    private static final int MSG_CODE_BIND_AUTH = 44;
    private static final int MSG_CODE_SHOW_SWITCH_ACCOUNT = 45;
    private static final int MSG_CODE_FAU_UPLOAD_FILE = 46;
    private static final int MSG_CODE_OPEN_IMAGE_CAPTURE = 47;
    private static final int MSG_CODE_OPEN_PHOTO_ALBUM = 48;
    private static final int MSG_CODE_EXECUTE_CHECK_PRIVACY = 49;
    private static final int MSG_CODE_EXECUTE_SET_PRIVACY = 50;
    private static final int MSG_CODE_SAVE_IMAGE_TO_GALLERY = 51;
    private static final int MSG_CODE_GET_STORE_COUNTRY_CODE = 52;
    private static final int MSG_CODE_GET_STORE_ADJUST_ID = 54;
    private static final int MSG_CODE_ACCOUNT_LOGOUT = 55;
    private static final int MSG_CODE_GET_CASHIER_CONFIG = 56;
    private static final int MSG_CODE_HEIMDALLR_CAPTCHA = 59;

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Logged before dispatch, so codes with no branch still leave a trace in the log.
        Log.d(TAG, "handle message code:" + msg.what);
        // msg.obj must be a Bundle or null, or this cast throws ClassCastException. Null passes
        // here, but most branches call data.getString without checking and then need a Bundle;
        // only image capture, photo album, set privacy and captcha accept a missing one.
        Bundle data = (Bundle) msg.obj;
        if (data != null) {
            Log.d(TAG, "handle message data:" + data.toString());
        }
        if (msg.what == MSG_CODE_LOGIN) {
            sh.galvadex.hgame.platform.Platform.getInstance().login();
        } else if (msg.what == MSG_CODE_PAY) {
            // Four strings are read, but the JSONObject given to pay is parsed from "msg4", while
            // "msg1" and "msg2" go through as raw strings.
            String orderBugJson = data.getString("msg1");
            String productInfo = data.getString("msg2");
            String orderPrice = data.getString("msg3");
            String orderType = data.getString("msg4");
            JSONObject orderBug = null;
            try {
                orderBug = new JSONObject(orderType);
            } catch (JSONException e) {
                // Unlike most branches, which only print the trace, malformed JSON here is
                // rethrown and escapes handleMessage.
                throw new RuntimeException(e);
            }

            sh.galvadex.hgame.platform.Platform.getInstance().pay(orderBugJson, productInfo, orderBug);
        } else if (msg.what == MSG_CODE_FAQ) {
            // "msg1" holds the tags separated by "|" and "msg2" holds a flat JSON object; both are
            // required, because split on a null tags string throws NullPointerException.
            String tags = data.getString("msg1");
            String jsonMap = data.getString("msg2");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString stores every value as a string. If parsing fails midway, the keys
                    // already copied stay in the Bundle and the branch goes on with them.
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<String> tagList = new ArrayList<String>();
            // The pipe is escaped because split takes a regex, where a bare "|" would mean
            // alternation. "vip|pay" gives ["vip", "pay"], "a|b|" gives ["a", "b"] since trailing
            // empties are dropped, and "" gives a list holding one empty string.
            String[] tagArray = tags.split("\\|");
            for (String tag : tagArray) {
                tagList.add(tag);
            }
            // Added after the JSON copy, so this list replaces any "tags" key that came in the
            // JSON map.
            bundle.putStringArrayList("tags", tagList);

            sh.galvadex.hgame.platform.Platform.getInstance().showFaq(bundle);
        } else if (msg.what == MSG_CODE_CONVERSATION) {
            // Builds the Bundle the same way as the FAQ branch: JSON map values as strings, then
            // the split tags under "tags".
            String tags = data.getString("msg1");
            String jsonMap = data.getString("msg2");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<String> tagList = new ArrayList<String>();
            String[] tagArray = tags.split("\\|");
            for (String tag : tagArray) {
                tagList.add(tag);
            }
            bundle.putStringArrayList("tags", tagList);

            sh.galvadex.hgame.platform.Platform.getInstance().showConversation(bundle);
        } else if (msg.what == MSG_CODE_TERMS_Of_SERVICE) {
            sh.galvadex.hgame.platform.Platform.getInstance().showTerms();
        } else if (msg.what == MSG_CODE_SWITCH_OR_LINK) {
            sh.galvadex.hgame.platform.Platform.getInstance().switchOrLink();
        } else if (msg.what == MSG_CODE_GET_DEVICE_INFO) {
            sh.galvadex.hgame.platform.Platform.getInstance().getDeviceInfo();
        } else if (msg.what == MSG_CODE_UA_REPORT_REVENUE) {
            // "msg1" must be a JSON object with name, token, currency, revenue and args. A missing
            // key throws JSONException, which is caught, and nothing is reported.
            String reportRevenueParam = data.getString("msg1");
            Log.d(TAG, "MSG_CODE_UA_REPORT_REVENUE info:" + reportRevenueParam);
            try {
                JSONObject reportRevenueJson = new JSONObject(reportRevenueParam);
                String name = reportRevenueJson.getString("name");
                String token = reportRevenueJson.getString("token");
                String currencyType = reportRevenueJson.getString("currency");
                // getDouble accepts a JSON number, and org.json also coerces a numeric string such
                // as "9.99" to 9.99.
                double amount = reportRevenueJson.getDouble("revenue");
                JSONArray reportRevenueArgs = reportRevenueJson.getJSONArray("args");
                int argsNum = reportRevenueArgs.length();
                // Up to three args pick the overload with that many trailing strings. Four or more
                // are packed into one array, so args ["a","b","c","d"] becomes a String[4] passed
                // to the array overload.
                if(argsNum == 0) {
                    sh.galvadex.hgame.platform.Platform.getInstance().reportRevenue(name, token, currencyType, amount);
                } else if(argsNum == 1) {
                    sh.galvadex.hgame.platform.Platform.getInstance().reportRevenue(name, token, currencyType, amount, reportRevenueArgs.getString(0));
                } else if(argsNum == 2) {
                    sh.galvadex.hgame.platform.Platform.getInstance().reportRevenue(name, token, currencyType, amount, reportRevenueArgs.getString(0), reportRevenueArgs.getString(1));
                } else if(argsNum == 3) {
                    sh.galvadex.hgame.platform.Platform.getInstance().reportRevenue(name, token, currencyType, amount, reportRevenueArgs.getString(0), reportRevenueArgs.getString(1), reportRevenueArgs.getString(2));
                } else {
                    String[] argsArray = new String[argsNum];
                    for (int i = 0; i < argsNum; i++) {
                        argsArray[i] = reportRevenueArgs.getString(i);
                    }
                    sh.galvadex.hgame.platform.Platform.getInstance().reportRevenue(name, token, currencyType, amount, argsArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_CODE_UA_REPORT) {
            String reportParam = data.getString("msg1");
            try {
                JSONObject reportJson = new JSONObject(reportParam);
                String name = reportJson.getString("name");
                String token = reportJson.getString("token");
                JSONArray reportArgs = reportJson.getJSONArray("args");
                // With no args the two-argument report is used; otherwise every element is copied
                // through getString into one array.
                int argsNum = reportArgs.length();
                if(argsNum == 0) {
                    sh.galvadex.hgame.platform.Platform.getInstance().report(name, token);
                } else {
                    String[] argsArray = new String[argsNum];
                    for (int i = 0; i < argsNum; i++) {
                        argsArray[i] = reportArgs.getString(i);
                    }
                    sh.galvadex.hgame.platform.Platform.getInstance().report(name, token, argsArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_CODE_REPORT) {
            String reportParam = data.getString("msg1");
            try {
                JSONObject reportJson = new JSONObject(reportParam);
                String name = reportJson.getString("name");
                JSONArray reportArgs = reportJson.getJSONArray("args");
                // The args array is not unpacked; its JSON text, for example ["x",1], goes on as a
                // single string.
                sh.galvadex.hgame.platform.Platform.getInstance().reportToLilithImmediate(name, reportArgs.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_CODE_CONVERSATION_EXTRA_INFO) {
            // Same Bundle assembly as the FAQ branch, with tags from "msg1" and the JSON map from
            // "msg2".
            String tag = data.getString("msg1");
            String jsonMap = data.getString("msg2");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ArrayList<String> tagList = new ArrayList<String>();
            String[] tagArray = tag.split("\\|");
            for (String s : tagArray) {
                tagList.add(s);
            }
            bundle.putStringArrayList("tags", tagList);

            sh.galvadex.hgame.platform.Platform.getInstance().setConversationExtraInfo(bundle);
        } else if (msg.what == MSG_CODE_QUERY_SKU) {
            String skuJsonStr = data.getString("msg1");
            try {
                // "msg1" must be a JSON array. An empty array yields an empty String[], and a
                // parse error means querySku is never called.
                JSONArray jsonArray = new JSONArray(skuJsonStr);
                String[] sks = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    sks[i] = jsonArray.getString(i);
                }
                sh.galvadex.hgame.platform.Platform.getInstance().querySku(sks);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_CODE_SET_LANGUAGE) {
            String language = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().setLocale(language);
        } else if (msg.what == MSG_CODE_SHARE_TO_FRIEND) {
            String jsonMap = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                // Only a JSON map is flattened here, with no "tags" entry, unlike the FAQ and
                // conversation branches.
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sh.galvadex.hgame.platform.Platform.getInstance().shareToFriend(bundle);
        } else if (msg.what == MSG_CODE_QUERY_MYCARD_CASH) {
            // mycard查询点券
            sh.galvadex.hgame.platform.Platform.getInstance().queryChannelCash();
        } else if (msg.what == MSG_CODE_THIRD_PARTY_CHARGE) {
            // 发起第三方支付
            sh.galvadex.hgame.platform.Platform.getInstance().callThirdPartyCharge();
        } else if (msg.what == MSG_CODE_THIRD_PARTY_PAY) {
            // 调起第三方支付
            String thirdPartyPayData = data.getString("msg1");
            try {
                // The parsed object is handed over whole; invalid JSON is printed and
                // thirdPartyPay is skipped.
                JSONObject jsonObject = new JSONObject(thirdPartyPayData);
                sh.galvadex.hgame.platform.Platform.getInstance().thirdPartyPay(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (msg.what == MSG_CODE_LINK) {
            // The default makes a missing "msg1" arrive as "" instead of null, but the Bundle
            // itself must still be present.
            String type = data.getString("msg1", "");
            sh.galvadex.hgame.platform.Platform.getInstance().bindLoginType(type);
        }else if (msg.what == MSG_CODE_SHARE_TO_WECHAT) {
            // Same flattening as share to friend; on a parse error the platform still receives
            // whatever keys were copied.
            String jsonMap = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sh.galvadex.hgame.platform.Platform.getInstance().shareToWechat(bundle);
        }else if (msg.what == MSG_CODE_SHARE_TO_QQ) {
            String jsonMap = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sh.galvadex.hgame.platform.Platform.getInstance().shareToQQ(bundle);
        }
        else if (msg.what == MSG_CODE_SHARE_TO_Weibo) {
            // Same flattening as the other share branches, handed to shareToWeibo.
            String jsonMap = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "devuser 111");
            sh.galvadex.hgame.platform.Platform.getInstance().shareToWeibo(bundle);
        }
        else if (msg.what == MSG_CODE_CONSUME_GOODS) {
            String itemList1 = data.getString("msg1");
            String itemList2 = data.getString("msg2");
            Log.d(TAG, "itemList1:"+itemList1+" itemList2:"+itemList2);
            try {
                // Both "msg1" and "msg2" must parse as JSON arrays. If the second fails,
                // onConsumeGoods is not called even though the first parsed, and nothing here
                // checks that the two arrays have the same length.
                JSONArray jsonArray = new JSONArray(itemList1);
                String[] sks = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    sks[i] = jsonArray.getString(i);
                }

                jsonArray = new JSONArray(itemList2);
                String[] iks = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    iks[i] = jsonArray.getString(i);
                }
                sh.galvadex.hgame.platform.Platform.getInstance().onConsumeGoods(sks, iks);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        else if (msg.what == MSG_CODE_GEN_SHARE_QRCODE) {
            // Same key-by-key flattening into a Bundle as the share branches, handed to
            // genShareQRCode.
            String jsonMap = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(jsonMap);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sh.galvadex.hgame.platform.Platform.getInstance().genShareQRCode(bundle);
        }
        else if (msg.what == MSG_CODE_SHOW_IDCER) {
            sh.galvadex.hgame.platform.Platform.getInstance().startIdCertification();
        }
        else if (msg.what == MSG_CODE_REPORT_TO_ALICLOUD) {
            // The raw "msg1" string is forwarded without parsing.
            String msgParam = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().reportMsgToAliCloud(msgParam);
        }else if (msg.what == MSG_CODE_LILITH_VIP_INFO) {
            // The JSON in "msg1" is flattened key by key into the Bundle, with every value stored
            // as a string.
            String cacheInfo = data.getString("msg1");
            Bundle bundle = new Bundle();
            try {
                JSONObject jsonObject = new JSONObject(cacheInfo);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    bundle.putString(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sh.galvadex.hgame.platform.Platform.getInstance().setLilithSDKInfo(bundle);
        } else if (msg.what == MSG_CODE_OPEN_BIG_VIP) {
            String url = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().showBigVIP(url);
        } else if (msg.what == MSG_CODE_GET_LILITH_VIP_INFO) {
            sh.galvadex.hgame.platform.Platform.getInstance().getLilithVipInfo();
        } else if (msg.what == MSG_CODE_SEND_PHONE_CODE) {
            String phone = data.getString("msg1");
            // A missing "msg2" defaults to "0". parseInt turns "12" into 12 but throws
            // NumberFormatException on non-integer text, and that is not caught here, so it leaves
            // handleMessage.
            String countryCode = data.getString("msg2", "0");
            sh.galvadex.hgame.platform.Platform.getInstance().sendPhoneCode(phone, Integer.parseInt(countryCode));
        } else if (msg.what == MSG_CODE_SEND_EMAIL_CODE) {
            String email = data.getString("msg1");
            // Same "0" default and uncaught parseInt as the phone branch.
            String countryCode = data.getString("msg2", "0");
            sh.galvadex.hgame.platform.Platform.getInstance().sendEmailCode(email, Integer.parseInt(countryCode));
        } else if (msg.what == MSG_CODE_AUTHORIZE_THIRD_ABROAD_CODE) {
            String platform = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().authorizeThirdAbroad(platform);
        } else if (msg.what == MSG_CODE_LOGIN_OR_REGISTER) {
            String json = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().loginOrRegister(json);
        } else if (msg.what == MSG_CODE_BIND_PHONE) {
            String thirdParam = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().bindPhone(thirdParam);
        } else if (msg.what == MSG_CODE_BIND_EMAIL) {
            String thirdParam = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().bindEmail(thirdParam);
        } else if (msg.what == MSG_CODE_BIND_AUTH) {
            String thirdParam = data.getString("msg1");
            sh.galvadex.hgame.platform.Platform.getInstance().bindAuthorization(thirdParam);
        } else if (msg.what == MSG_CODE_SHOW_SWITCH_ACCOUNT) {
            sh.galvadex.hgame.platform.Platform.getInstance().showSwitchAccount();
        } else if (msg.what == MSG_CODE_ACCOUNT_LOGOUT) {
            sh.galvadex.hgame.platform.Platform.getInstance().logout();
        } else if (msg.what == MSG_CODE_FAU_UPLOAD_FILE) {
            String jsonArgs = data.getString("msg1");
            try {
                JSONObject args = new JSONObject(jsonArgs);
                // "msg1" must hold "filePath" and a numeric "uid" read as a long; a missing or
                // malformed field is rethrown as RuntimeException.
                sdk.SDKHelper.fauUploadFile(args.getString("filePath"),args.getLong("uid"));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }else if (msg.what == MSG_CODE_OPEN_IMAGE_CAPTURE) {
            // needCrop stays false when no Bundle was sent. When one is sent, "msg1" must be JSON
            // with a boolean "isCrop", or the RuntimeException escapes.
            boolean needCrop = false;
            if(data != null) {
                String jsonArgs = data.getString("msg1");
                try {
                    JSONObject args = new JSONObject(jsonArgs);
                    needCrop =  args.getBoolean("isCrop");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            sdk.SDKHelper.openImageCapture(needCrop);
        }else if (msg.what == MSG_CODE_OPEN_PHOTO_ALBUM) {
            // Same rules as image capture: false without a Bundle, otherwise "isCrop" must parse
            // as a boolean.
            boolean needCrop = false;
            if(data != null) {
                String jsonArgs = data.getString("msg1");
                try {
                    JSONObject args = new JSONObject(jsonArgs);
                    needCrop =  args.getBoolean("isCrop");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            sdk.SDKHelper.openPhotoAlbum(needCrop);
        }else if (msg.what == MSG_CODE_EXECUTE_CHECK_PRIVACY) {
            // The JSON string goes on unparsed; this branch needs a Bundle.
            String jsonArgs = data.getString("msg1");
            sdk.SDKHelper.checkPermission(jsonArgs);
        }else if (msg.what == MSG_CODE_EXECUTE_SET_PRIVACY) {
            // "" is passed when no Bundle was sent, while a Bundle without "msg1" makes getString
            // return null, so setPrivacy can get either.
            String jsonArgs = "";
            if(data != null) {
                jsonArgs = data.getString("msg1");
            }
            sdk.SDKHelper.setPrivacy(jsonArgs);
        }else if (msg.what == MSG_CODE_SAVE_IMAGE_TO_GALLERY) {
            // The path string is forwarded as given; this branch needs a Bundle.
            String path = data.getString("msg1");
            sdk.SDKHelper.saveImageToGallery(path);
        }else if (msg.what == MSG_CODE_GET_STORE_COUNTRY_CODE) {
            // These three requests carry no arguments, so any Bundle sent with them is ignored.
            sdk.SDKHelper.getStoreCountryCode();
        }else if (msg.what == MSG_CODE_GET_STORE_ADJUST_ID) {
            sdk.SDKHelper.getAdjustId();
        }else if (msg.what == MSG_CODE_GET_CASHIER_CONFIG) {
            sdk.SDKHelper.getCashierConfig();
        }else if (msg.what == MSG_CODE_HEIMDALLR_CAPTCHA) {
            // Both values stay null when no Bundle was sent, and each is also null when its key is
            // absent.
            String providerId = null;
            String taskId = null;
            if(data != null) {
                providerId = data.getString("msg1");
                taskId = data.getString("msg2");
            }
            sdk.SDKHelper.showHeimdallrCaptcha(providerId,taskId);
        }
    }
}
