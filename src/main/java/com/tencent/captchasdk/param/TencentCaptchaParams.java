package com.tencent.captchasdk.param;

/** A Tencent captcha page for an app id; opt is URL-encoded JSON such as {"userLanguage":"en"}. */
public class TencentCaptchaParams extends CaptchaParams {
    private final String captchaAppId;
    private final String opt;

    public TencentCaptchaParams(String url, String captchaAppId, String opt) {
        super(url);
        this.captchaAppId = captchaAppId;
        this.opt = opt;
    }

    public String getCaptchaAppId() {
        return captchaAppId;
    }

    public String getOpt() {
        return opt;
    }
}
