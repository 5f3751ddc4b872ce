/*
 * Stand-in for the native game, typed by a person: each line is a call the game makes into the
 * Java side, and what reaches the game is printed by libgame.so as "[game] type | m1 | m2 | m3 | m4".
 *   call <name> [json]         IJavaInterface.invoke("callApp", json + {"msg": name}), prints the answer
 *   invoke <action> <json>     IJavaInterface.invoke(action, json), prints the answer
 *   send <code> [a | b | ...]  IJavaInterface.sendMessage(code, a, b, ...) (up to 4 strings)
 *   resize on|off              the engine's dynamic screen-resize mode
 *   wait <ms>                  lets the app run for ms
 *   messages | help | quit
 * The runner (testsupport.GameConsoleRun) starts the app and hands in how time passes on its UI thread.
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
import java.util.function.LongConsumer;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONObject;

public final class GameConsole {
    private static final String HELP = "call <name> [json] | invoke <action> <json> | send <code> [a | b | ...]"
            + " | resize on|off | wait <ms> | messages | quit";
    private static final String EOF = "\u0000";

    private GameConsole() {
    }

    /** Reads commands until quit or the end of input; between lines the app runs (runUi advances its UI thread). */
    public static void run(InputStream input, PrintStream out, LongConsumer runUi) throws InterruptedException {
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
        while (true) {
            out.print("> ");
            out.flush();
            String line;
            while ((line = lines.poll(50, TimeUnit.MILLISECONDS)) == null) {
                runUi.accept(50);
            }
            if (line.equals(EOF)) {
                runUi.accept(500);
                return;
            }
            try {
                if (!execute(line.trim(), out, runUi)) {
                    return;
                }
            } catch (Exception e) {
                out.println("error: " + e);
            }
            runUi.accept(0);
        }
    }

    private static boolean execute(String line, PrintStream out, LongConsumer runUi) throws Exception {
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
            case "wait":
                runUi.accept(Long.parseLong(words[1]));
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
