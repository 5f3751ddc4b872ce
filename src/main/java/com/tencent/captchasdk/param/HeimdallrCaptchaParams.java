package com.tencent.captchasdk.param;

/** A Heimdallr captcha page, loaded as given; it answers through parkJSBridge. */
public class HeimdallrCaptchaParams extends CaptchaParams {
    public HeimdallrCaptchaParams(String url) {
        super(url);
    }
}
