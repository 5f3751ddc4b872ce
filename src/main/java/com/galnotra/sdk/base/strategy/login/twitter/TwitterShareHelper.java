/*
 * Opens Twitter share flows. Text goes to the installed Twitter app through a single-target
 * chooser, or to the web tweet-intent page when the app is missing. A photo goes only to the app,
 * with a toast and false when the app is absent. Both app paths query ACTION_SEND handlers for the
 * MIME type and keep the first activity whose package name contains the Twitter package. That one
 * explicit intent is wrapped in a chooser. A true result means a screen was launched, not that
 * anything was posted.
 */
package com.galnotra.sdk.base.strategy.login.twitter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.galnotra.sdk.R;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TwitterShareHelper {
    private static final String TAG = "TwitterShareHelper";
    private static final String MIME_TYPE_PLAIN_TEXT = "text/plain";
    private static final String MIME_TYPE_IMAGE = "image/*";
    private static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    /**
     * The %s receives the URL-encoded share text.
     */
    private static final String WEB_INTENT = "https://twitter.com/intent/tweet?text=%s";

    /**
     * Created on the first getInstance call and reused after that. It keeps no other state.
     */
    private static TwitterShareHelper mInstance;

    private TwitterShareHelper() {

    }

    //获取单例
    public static TwitterShareHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TwitterShareHelper();
        }

        return mInstance;
    }

    public boolean shareTextOnTwitter(Context context, String text) {
        boolean isInstalled = AppUtils.isPackageInstalled(context, TWITTER_PACKAGE_NAME);

        // Whether the app is installed decides between the app chooser and the web page.
        if (isInstalled) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            PackageManager pm = context.getPackageManager();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(MIME_TYPE_PLAIN_TEXT);
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (int i=0;i<resInfo.size(); i++) {
                    ResolveInfo info = resInfo.get(i);
                    String packageName = info.activityInfo.packageName;
                    if (!packageName.contains(TWITTER_PACKAGE_NAME)) {
                        continue;
                    }

                    Intent targetedShare = new Intent();
                    targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    targetedShare.setAction(Intent.ACTION_SEND);
                    targetedShare.setType(MIME_TYPE_PLAIN_TEXT);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, text);

                    targetedShare.setPackage(packageName);
                    targetedShareIntents.add(targetedShare);
                    // The break keeps only the first matching Twitter activity, so the
                    // initial-intents array below ends up empty.
                    break;
                }

                // An empty list means no Twitter activity accepts text/plain, and the method falls
                // through to false.
                if (!targetedShareIntents.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    context.startActivity(chooserIntent);
                    return true;
                }
            }
        } else {
            //直接打开url分享
            try {
                // URLEncoder applies form encoding, so "hi there & more" becomes
                // "hi+there+%26+more" before it goes into the URL.
                String url = String.format(WEB_INTENT, URLEncoder.encode(text, "UTF-8"));
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * 分享至Twitter
     * @param context 上下文
     * @param shareText 分享的文本内容
     * @param shareFileUrl 分享的文件绝对地址
     * @return 是否分享成功
     */
    public boolean sharePhotoOnTwitter(Context context, String shareText, String shareFileUrl) {
        boolean isInstalled = AppUtils.isPackageInstalled(context, TWITTER_PACKAGE_NAME);

        if (isInstalled) {
            List<Intent> targetedShareIntents = new ArrayList<Intent>();
            PackageManager pm = context.getPackageManager();

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(MIME_TYPE_IMAGE);
            List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
            if (!resInfo.isEmpty()) {
                for (int i=0;i<resInfo.size(); i++) {
                    ResolveInfo info = resInfo.get(i);
                    String packageName = info.activityInfo.packageName;
                    if (!packageName.contains(TWITTER_PACKAGE_NAME)) {
                        continue;
                    }

                    Intent targetedShare = new Intent();
                    targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    targetedShare.setAction(Intent.ACTION_SEND);
                    targetedShare.setType(MIME_TYPE_IMAGE);
                    targetedShare.putExtra(Intent.EXTRA_TEXT, shareText);
                    try {
                        // The authority is the package name plus ".twitter_file_provider",
                        // separate from the Instagram helper's. FileProvider throws when the file
                        // lies outside its configured paths, and that ends in false.
                        Uri uri = FileProvider.getUriForFile(context,context.getPackageName() + ".twitter_file_provider",
                                new File(shareFileUrl));
                        targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                    } catch (Exception e) {
                        LLog.w(TAG, "sharePhotoOnTwitter getUriForFile failed", e);
                        return false;
                    }

                    targetedShare.setPackage(packageName);
                    targetedShareIntents.add(targetedShare);
                    break;
                }

                if (!targetedShareIntents.isEmpty()) {
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                    context.startActivity(chooserIntent);
                    return true;
                }
            }
        } else {
            try {
                // The toast is wrapped so a display failure cannot escape. The method returns
                // false either way.
                CommonToast.makeCommonText(context, R.string.lilith_sdk_twitter_not_install, Toast.LENGTH_SHORT).showAtCenter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
