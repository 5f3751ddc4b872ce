/*
 * The start command's runner (README, "Start"): starts the app as its users start it, with
 * StubServer, under Robolectric, and hands the terminal to stubs.game.GameConsole. main runs this one
 * class through JUnit; it is no test (surefire does not pick it up).
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.game.GameConsole;

@RunWith(RobolectricTestRunner.class)
public class GameConsoleRun {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(GameConsoleRun.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void console() throws InterruptedException {
        GameApp.start();
        GameConsole.run(System.in, System.out, ms -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)));
    }
}
