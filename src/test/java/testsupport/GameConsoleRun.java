/*
 * The start command's runner (README, "Start"): starts the app as its users start it, with
 * StubServer, under Robolectric, and hands the terminal to stubs.game.GameConsole. main runs this one
 * class through JUnit; it is no test (surefire does not pick it up).
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.game.GameConsole;

/**
 * The Robolectric runner provides the Android framework and the main looper that GameApp and the
 * Screen below drive; main runs the class through it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsoleRun {
    public static void main(String[] args) {
        // runClasses reports failures instead of throwing them, so their traces are printed here,
        // and the exit code is 0 only when console passed.
        Result result = JUnitCore.runClasses(GameConsoleRun.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws InterruptedException {
        // Builds and resumes AppActivity with StubServer and runs the main looper once, so the
        // console begins on the launched screen.
        GameApp.start();
        GameConsole.run(System.in, System.out, new GameConsole.Screen() {
            @Override
            public void run(long ms) {
                // Advances the main looper's clock by ms and runs every task due within that span,
                // so delayed posts fire; idle() would run only the tasks already due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            }

            @Override
            public String dialog() {
                // Returns "" when no showing dialog has a visible button. Otherwise it returns the
                // message and the button labels, for example "Agree? | [OK, Cancel]", using List's
                // toString; the message part is empty when the dialog has no android.R.id.message
                // view.
                List<Button> buttons = buttons();
                if (buttons.isEmpty()) {
                    return "";
                }
                Dialog d = ShadowDialog.getLatestDialog();
                TextView message = d.findViewById(android.R.id.message);
                List<String> names = new ArrayList<>();
                buttons.forEach(b -> names.add(b.getText().toString()));
                return (message == null ? "" : message.getText()) + " | " + names;
            }

            @Override
            public boolean press(String text) {
                // Labels match ignoring case. The first match in positive, negative, neutral order
                // is clicked, and its performClick result is returned; false when no label
                // matches.
                for (Button b : buttons()) {
                    if (b.getText().toString().equalsIgnoreCase(text)) {
                        return b.performClick();
                    }
                }
                return false;
            }
        });
    }

    /** The shown buttons of the dialog on top (platform or AppCompat AlertDialog). */
    private static List<Button> buttons() {
        Dialog d = ShadowDialog.getLatestDialog();
        List<Button> buttons = new ArrayList<>();
        // getLatestDialog keeps a dismissed dialog as the latest one, so only a showing dialog
        // counts.
        if (d == null || !d.isShowing()) {
            return buttons;
        }
        // This order sets both the order of the listed labels and which button press picks when
        // two labels match.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            // The platform and AppCompat AlertDialog are unrelated classes, so each is checked;
            // any other dialog yields no buttons.
            Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                    : d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which) : null;
            // getButton also returns buttons the dialog never set, which are not visible, so the
            // visibility check leaves them out.
            if (b != null && b.getVisibility() == View.VISIBLE) {
                buttons.add(b);
            }
        }
        return buttons;
    }
}
