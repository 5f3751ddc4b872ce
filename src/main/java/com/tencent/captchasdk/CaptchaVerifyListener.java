package com.tencent.captchasdk;

import org.json.JSONObject;

/** Gets the captcha dialog's result once, when it closes. */
public interface CaptchaVerifyListener {
    void onVerifyCallback(JSONObject result);
}
