/*
 * The app-start harness for job tests: starts StubServer and the app as Android starts it (the
 * Application from the manifest, then the launcher AppActivity created, started and resumed), and
 * makes the native game's calls into it: IJavaInterface.invoke / sendMessage on the GL thread, as
 * the game makes them. What reaches the game is read with NativeGame.await / messages().
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.lifecycle.SDKLifecycle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import sh.galvadex.hgame.AppActivity;
import stubs.game.NativeGame;
import stubs.server.StubServer;

public final class GameApp {
    public final StubServer server;
    public final ActivityController<AppActivity> controller;
    public final AppActivity activity;
    private final int firstRequest;

    private GameApp(StubServer server, int firstRequest, ActivityController<AppActivity> controller) {
        this.server = server;
        this.firstRequest = firstRequest;
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Starts the game from the launcher. */
    public static GameApp start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Starts the game with this intent (a deep link, a notification's intent...). */
    public static GameApp start(Intent intent) {
        StubServer server = StubServer.start();
        intent.setClassName(RuntimeEnvironment.getApplication(), AppActivity.class.getName());
        GameApp app = new GameApp(server, server.requests().size(), Robolectric.buildActivity(AppActivity.class, intent).setup());
        idle();
        return app;
    }

    /** Starts the game and takes it through the SDK's start as a first-time player does: the game shows the
     * terms (sendMessage 5), the player agrees, and the SDK tells the game "onGlobalProtocolResult". */
    public static GameApp startAgreed() {
        GameApp app = start();
        agreeToTerms();
        if (awaitGame("onGlobalProtocolResult", 10_000) == null) {
            throw new IllegalStateException("the SDK did not start");
        }
        return app;
    }

    /** Once the SDK has its configuration and waits for the agreement, the game shows the terms (sendMessage 5)
     * and the player agrees. */
    public static void agreeToTerms() {
        awaitConfigured();
        sendMessage(5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Waits (the UI thread runs meanwhile) until the SDK has its configuration and waits for the agreement. */
    public static void awaitConfigured() {
        long end = System.currentTimeMillis() + 10_000;
        while (SDKRuntime.getInstance().getLifecycle().getLifecycleState().compareTo(SDKLifecycle.State.Configured) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the SDK got no configuration");
            }
            awaitGame("none", 10);
        }
    }

    /** The first request to StubServer since this start whose path contains pathPart and whose body contains
     * bodyPart, within ms (the UI thread runs meanwhile); null when none came. */
    public StubServer.Request awaitRequest(String pathPart, String bodyPart, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            List<StubServer.Request> requests = server.requests();
            for (StubServer.Request r : requests.subList(firstRequest, requests.size())) {
                if (r.path.contains(pathPart) && r.text().contains(bodyPart)) {
                    return r;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs what is due on the main (UI) thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game's IJavaInterface.invoke(action, json) (made on the GL thread); returns its answer. */
    public static String invoke(String action, String json) {
        String result = NativeGame.invoke(action, json);
        idle();
        return result;
    }

    /** callApp with {"msg": name, ...fields}: fields are JSON members without braces, e.g. "\"url\":\"x\"". */
    public static String callApp(String name, String fields) {
        return invoke("callApp", "{\"msg\":\"" + name + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}");
    }

    /** The game's IJavaInterface.sendMessage(code, msg1..msgN) (made on the GL thread), then handled on the UI thread. */
    public static void sendMessage(int code, String... msgs) {
        NativeGame.sendMessage(code, msgs);
        idle();
    }

    /** The first message of this type that reached the game within ms (the UI thread runs meanwhile), as
     * {type, m1, m2, m3, m4}; null when none came. */
    public static String[] awaitGame(String type, long ms) {
        long end = System.currentTimeMillis() + ms;
        try {
            while (true) {
                idle();
                String[] message = NativeGame.await(type, 10);
                if (message != null || System.currentTimeMillis() > end) {
                    return message;
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
