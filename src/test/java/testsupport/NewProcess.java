/*
 * Each test is a new process of the app: Robolectric runs every test class in one JVM and keeps
 * statics, so before each test the game side is put back as a process starts it (the SDK side is
 * torn down by the app itself: Application.onTerminate -> LilithSDK.unInit). Robolectric finds this
 * plugin through META-INF/services.
 */
package testsupport;

import com.galnotra.sdk.base.autologin.AutoLoginUtil;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import sdk.SDKHelper;
import sdk.SDKInterface;
import sh.galvadex.hgame.IPlatform;
import stubs.game.NativeGame;

public final class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        NativeGame.clear();
        Cocos2dxActivity.mNeedRestart = false;
        IPlatform.clearIntentBundle();
        IPlatform.savedInstanceState = null;
        SDKHelper.setExtraData(null);
        SDKHelper.isReceviePupAuthEvent = false;
        SDKInterface.isReceviePupAuthEvent = false;
        SDKInterface.isGlobalPrivacyAgree = false;
        forgetRememberedAccounts();
    }

    /** AutoLoginUtil (a Kotlin object) loads the remembered accounts once per process and, for an app id with
     * none, hands out the set of the app id used before: a new process starts with none loaded. */
    private static void forgetRememberedAccounts() {
        try {
            Field users = AutoLoginUtil.class.getDeclaredField("autoLoginUsers");
            users.setAccessible(true);
            users.set(null, new LinkedHashSet<>());
            Field byAppId = AutoLoginUtil.class.getDeclaredField("autoLoginUsersByAppId");
            byAppId.setAccessible(true);
            ((Map<?, ?>) byAppId.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
