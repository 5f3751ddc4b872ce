/*
 * Stand-in for the native game, typed by a person: each line is a call the game makes into the
 * Java side, and what reaches the game is printed by libgame.so as "[game] type | m1 | m2 | m3 | m4".
 *   call <name> [json]         IJavaInterface.invoke("callApp", json + {"msg": name}), prints the answer
 *   invoke <action> <json>     IJavaInterface.invoke(action, json), prints the answer
 *   send <code> [a | b | ...]  IJavaInterface.sendMessage(code, a, b, ...) (up to 4 strings)
 *   resize on|off              the engine's dynamic screen-resize mode
 *   press <button>             presses the button with this text on the dialog the app shows
 *   wait <ms>                  lets the app run for ms of real time
 *   messages | help | quit
 * A dialog the app shows is printed as "[dialog] message | [buttons]". The runner
 * (testsupport.GameConsoleRun) starts the app and hands in its Screen.
 */
package stubs.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONObject;

public final class GameConsole {
    private static final String HELP = "call <name> [json] | invoke <action> <json> | send <code> [a | b | ...]"
            + " | resize on|off | press <button> | wait <ms> | messages | quit";
    private static final String EOF = "\u0000";

    /** The app as the person at the console sees it. */
    public interface Screen {
        /** Lets the app's UI thread run for ms. */
        void run(long ms);

        /** The dialog on top as "message | [buttons]", "" when none shows. */
        String dialog();

        /** Presses the button with this text (case ignored) on the dialog on top; false when there is none. */
        boolean press(String button);
    }

    private GameConsole() {
    }

    /** Reads commands until quit or the end of input; between lines the app runs. */
    public static void run(InputStream input, PrintStream out, Screen screen) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (IOException | InterruptedException ignored) {
                // input closed
            }
            lines.add(EOF);
        }, "console-input");
        reader.setDaemon(true);
        reader.start();
        out.println("game console: " + HELP);
        String dialog = "";
        while (true) {
            out.print("> ");
            out.flush();
            String line;
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                screen.run(50);
                dialog = showDialog(out, screen, dialog);
            }
            if (line.equals(EOF)) {
                screen.run(500);
                return;
            }
            try {
                if (!execute(line.trim(), out, screen)) {
                    return;
                }
            } catch (Exception e) {
                out.println("error: " + e);
            }
            screen.run(0);
            dialog = showDialog(out, screen, dialog);
        }
    }

    /** Prints the dialog on top when it is not the one printed last; returns it. */
    private static String showDialog(PrintStream out, Screen screen, String last) {
        String dialog = screen.dialog();
        if (!dialog.isEmpty() && !dialog.equals(last)) {
            out.println("[dialog] " + dialog);
        }
        return dialog;
    }

    private static boolean execute(String line, PrintStream out, Screen screen) throws Exception {
        String[] words = line.split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "":
                return true;
            case "call": {
                JSONObject args = new JSONObject(rest.isEmpty() ? "{}" : rest);
                args.put("msg", words[1]);
                out.println("=> \"" + NativeGame.invoke("callApp", args.toString()) + "\"");
                return true;
            }
            case "invoke":
                out.println("=> \"" + NativeGame.invoke(words[1], rest) + "\"");
                return true;
            case "send":
                NativeGame.sendMessage(Integer.parseInt(words[1]), rest.isEmpty() ? new String[0] : rest.split(" \\| ", -1));
                return true;
            case "resize":
                Cocos2dxRenderer.setDynamicScreenResizeEnabled("on".equals(words[1]));
                return true;
            case "press":
                if (!screen.press(line.substring("press".length()).trim())) {
                    out.println("no such button on a dialog");
                }
                return true;
            case "wait":
                // Real time passes, as between typed lines, so work on other threads (the server's answers) goes on.
                for (long end = System.currentTimeMillis() + Long.parseLong(words[1]); System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                    screen.run(50);
                }
                return true;
            case "messages":
                for (String[] m : NativeGame.messages()) {
                    out.println(String.join(" | ", m));
                }
                return true;
            case "quit":
                return false;
            default:
                out.println(HELP);
                return true;
        }
    }
}
