/*
 * Launches Instagram's share screens, either posting one file to the feed through a single-target
 * chooser or adding images to a story through the add-to-story intent. Both public methods check
 * that the Instagram package is installed. When it is missing they show a toast and return false.
 * Files are handed over as content URIs from LilithShareProvider, with read permission granted to
 * the Instagram package. shareWithInstagram stores the Context in a field before calling
 * shareFeed, which reads it from there, so shareFeed may run only after that assignment.
 */
package com.galnotra.sdk.base.strategy.login.instagram;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import com.galnotra.sdk.R;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LLog;
import com.galnotra.sdk.common.widget.CommonToast;
import com.galnotra.sdk.provider.LilithShareProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstagramShareHelper {
    private static final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";
    /**
     * Feed image shares and every story intent use it.
     */
    private static final String MIME_TYPE_IMAGE = "image/*";
    private static final String MIME_TYPE_VIDEO= "video/*";

    /**
     * Created on the first getInstance call and reused after that. It also keeps the last Context
     * passed to either public method.
     */
    private static InstagramShareHelper mInstance;

    private InstagramShareHelper() {

    }

    //获取单例
    public static InstagramShareHelper getInstance() {
        if (mInstance == null) {
            mInstance = new InstagramShareHelper();
        }

        return mInstance;
    }

    /**
     * 分享至Instagram
     * @param context 上下文
     * @param action 分享类型
     * @param shareText 分享的文本内容
     * @param shareFileUrl 分享的文件绝对地址
     * @return 是否分享成功
     */
    public boolean shareWithInstagram(Context context, int action, String shareText, String shareFileUrl) {
        // Stays false when Instagram is missing or an exception is thrown, so both cases reach the
        // caller as a failure.
        boolean shareSuc = false;
        if (context == null) {
            LLog.e("InstagramShareHelper", "context is null");
            return false;
        } else {
            // shareFeed reads this field instead of taking a parameter, so this assignment has to
            // come before it.
            this.context = context;

            try {
                if (AppUtils.isPackageInstalled(context, INSTAGRAM_PACKAGE_NAME)) {
                    shareSuc = shareFeed(action, shareText, shareFileUrl);
                } else {
                    CommonToast.makeCommonText(context, R.string.lilith_sdk_instagram_not_install, Toast.LENGTH_SHORT).showAtCenter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return shareSuc;
    }

    /**
     * 分享至Instagram的故事列表
     * @param context 上下文
     * @param backgroundFile 故事列表背景图片
     * @param stickerFile 分享的图片绝对地址
     * @return 是否分享成功
     */
    public boolean shareStories(Context context, String backgroundFile, String stickerFile) {
        if (context == null) {
            LLog.e("InstagramShareHelper", "context is null");
            return false;
        } else {
            this.context = context;
            if (AppUtils.isPackageInstalled(context, INSTAGRAM_PACKAGE_NAME)) {
                boolean isBackgroundNull = TextUtils.isEmpty(backgroundFile);
                boolean isStickerNull = TextUtils.isEmpty(stickerFile);

                // Only the case where both are empty is rejected. Either image alone is enough,
                // and a missing background leads to a type-only intent below.
                if (isBackgroundNull && isStickerNull) {
                    LLog.e("InstagramShareHelper", "background and sticker are both empty");
                    return false;
                } else {
                    try {
                        final String appId = context.getPackageName();
                        Intent intent = new Intent("com.instagram.share.ADD_TO_STORY");
                        intent.putExtra("source_application", appId);
                        // The grant flag on the intent covers its data URI. The sticker travels as
                        // an extra, so it also gets an explicit grantUriPermission below.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        if (!isStickerNull) {
                            //如果有贴纸
                            Uri stickerUri = LilithShareProvider.getUriForFile(context, context.getPackageName() + ".lilith_file_provider",
                                    new File(stickerFile));
                            intent.putExtra("interactive_asset_uri", stickerUri);
                            context.grantUriPermission("com.instagram.android", stickerUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        }

                        if (!isBackgroundNull) {
                            //如果有背景
                            Uri backgroundUri = LilithShareProvider.getUriForFile(context, context.getPackageName() + ".lilith_file_provider",
                                    new File(backgroundFile));
                            intent.setDataAndType(backgroundUri, MIME_TYPE_IMAGE);
                            context.grantUriPermission("com.instagram.android", backgroundUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            // With no background the intent still carries a MIME type, so it can
                            // resolve to an activity.
                            intent.setType(MIME_TYPE_IMAGE);
                        }

                        // resolveActivity keeps startActivity from running when nothing handles
                        // the intent. In that case nothing opens and the method returns false.
                        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                            context.startActivity(intent);
                            return true;
                        }

                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } else {
                CommonToast.makeCommonText(context, R.string.lilith_sdk_instagram_not_install, Toast.LENGTH_SHORT).showAtCenter();
                return false;
            }
        }
    }

    private boolean shareFeed(int type, String text, String path) {
        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        Uri uri = null;
        PackageManager pm = context.getPackageManager();

        Intent share = new Intent(Intent.ACTION_SEND);
        if (type == 13) {
            share.setType(MIME_TYPE_VIDEO);
        } else {
            share.setType(MIME_TYPE_IMAGE);
        }

        List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()) {
            for (int i=0;i<resInfo.size(); i++) {
                ResolveInfo info = resInfo.get(i);
                String packageName = info.activityInfo.packageName;
                // contains, not equals, so any package whose name includes the Instagram package
                // name also matches.
                if (!packageName.contains(INSTAGRAM_PACKAGE_NAME)) {
                    continue;
                }

                Intent targetedShare = new Intent();
                targetedShare.setComponent(new ComponentName(packageName, info.activityInfo.name));
                targetedShare.setAction(Intent.ACTION_SEND);
                if (type == 13) {
                    targetedShare.setType(MIME_TYPE_VIDEO);
                } else {
                    targetedShare.setType(MIME_TYPE_IMAGE);
                }
                targetedShare.putExtra(Intent.EXTRA_TEXT, text);
                try {
                    uri = LilithShareProvider.getUriForFile(context, context.getPackageName() + ".lilith_file_provider",
                            new File(path));
                    targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    LLog.w("InstagramShareHelper", "shareFeed getUriForFile failed", e);
                    return false;
                }
                targetedShare.setPackage(packageName);
                targetedShareIntents.add(targetedShare);
                // The break keeps at most one target. After remove(0) the list is empty, so
                // EXTRA_INITIAL_INTENTS receives an empty array.
                break;
            }

            if (!targetedShareIntents.isEmpty()) {
                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Choose app to share");
                // uri holds the value built for the single matched target. Read and write access
                // both go to the Instagram package.
                context.grantUriPermission("com.instagram.android", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
                context.startActivity(chooserIntent);

                return true;
            }
        }
        return false;
    }

    /**
     * Both public methods set this field before use, and shareFeed depends on it.
     */
    private Context context;

}
