/*
 * Starts the app as Android does and makes the native game's calls (IJavaInterface.invoke / sendMessage on
 * the GL thread); stands in for the hgame harness (testsupport.GameApp) until that is on main.
 */
package sdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sh.galvadex.hgame.AppActivity;
import sh.galvadex.hgame.IJavaInterface;
import sh.galvadex.hgame.IPlatform;
import stubs.game.NativeGame;
import stubs.server.StubServer;

final class GameStarter {
    public final StubServer server;
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;

    private GameStarter(StubServer server, ActivityController<AppActivity> controller) {
        this.server = server;
        this.controller = controller;
        this.activity = controller.get();
    }

    public static GameStarter start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static GameStarter start(Intent intent) {
        StubServer server = StubServer.start();
        NativeGame.clear();
        Cocos2dxActivity.mNeedRestart = false;
        IPlatform.clearIntentBundle();
        intent.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
        GameStarter app = new GameStarter(server, Robolectric.buildActivity(AppActivity.class, intent).setup());
        idle();
        return app;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String invoke(String action, String json) {
        String result = onGlThread(() -> IJavaInterface.invoke(action, json));
        idle();
        return result;
    }

    public static String callApp(String name, String fields) {
        return invoke("callApp", "{\"msg\":\"" + name + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    public static void sendMessage(int code, String... msgs) {
        onGlThread(() -> {
            switch (msgs.length) {
                case 0: IJavaInterface.sendMessage(code); break;
                case 1: IJavaInterface.sendMessage(code, msgs[0]); break;
                case 2: IJavaInterface.sendMessage(code, msgs[0], msgs[1]); break;
                case 3: IJavaInterface.sendMessage(code, msgs[0], msgs[1], msgs[2]); break;
                default: IJavaInterface.sendMessage(code, msgs[0], msgs[1], msgs[2], msgs[3]); break;
            }
            return null;
        });
        idle();
    }

    public static String[] awaitGame(String type, long ms) {
        try {
            return NativeGame.await(type, ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T onGlThread(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        Cocos2dxGLSurfaceView.getInstance().queueEvent(task);
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
