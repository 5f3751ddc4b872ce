/*
 * Uploads a file through the FAU kit service and reports the outcome to native code under the
 * event name onFauUploadFileResult. The static method hides the no-op one in IFauFileUtil.
 */
package sh.galvadex.hgame.tools;

import com.galnotra.sdk.gamekit.fau.FauKitServiceFactory;
import com.galnotra.sdk.gamekit.fau.FauResultCallback;

import sh.galvadex.hgame.IJavaInterface;

public class FauFileUtil extends IFauFileUtil {
    static public void fauUploadFile(final String filePath,long exp) {
        FauKitServiceFactory.getInstance().uploadFile(filePath, exp,  new FauResultCallback() {
            @Override
            public void onResult(boolean success, int code, String msg) {
                // On success native code gets msg and the original filePath; on failure it gets
                // only an empty string, and code and msg are dropped.
                if(success){
                    IJavaInterface.nativeMsgCallback("onFauUploadFileResult", msg, filePath);
                } else {
                    IJavaInterface.nativeMsgCallback("onFauUploadFileResult", "");
                }
            }
            @Override
            public void onProgress(float progress) {
            }
        });
    }
}
