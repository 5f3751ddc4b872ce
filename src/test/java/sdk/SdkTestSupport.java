/*
 * Waits for what the sdk jobs deliver while running the main looper (SDK results come back on the
 * main thread), and accepts the terms so that start-up completes.
 */
package sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.function.Supplier;

import org.robolectric.shadows.ShadowAlertDialog;

import stubs.game.NativeGame;

final class SdkTestSupport {
    private SdkTestSupport() {
    }

    /** Idles the main looper until the value is there (at most 10 s); null when it never came. */
    static <T> T until(Supplier<T> value) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null || System.currentTimeMillis() > end) {
                return v;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first message of this type that reached the game, {type, m1..m4}. */
    static String[] game(String type) {
        return until(() -> NativeGame.messages().stream().filter(m -> m[0].equals(type)).findFirst().orElse(null));
    }

    /** Starts the game, opens the terms (code 5) and presses the button; the start-up result is then due. */
    static GameStarter startAndAnswerTerms(boolean accept) {
        GameStarter app = GameStarter.start();
        answerTerms(accept);
        return app;
    }

    /** Opens the terms (code 5) and presses accept or refuse. */
    static void answerTerms(boolean accept) {
        ShadowAlertDialog.reset();
        GameStarter.sendMessage(5);
        AlertDialog terms = until(() -> (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
        terms.getButton(accept ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        GameStarter.idle();
    }
}
