/*
 * main runs the Driver test class through JUnitCore, so Robolectric builds the Android environment
 * it needs, then exits with 0 only if the run succeeded. run starts an AccountServer, points
 * Screen at it, launches the app, and hands each line read from standard input to the matching
 * Screen method. After each command it prints the browser page if that command changed it. A
 * failing command prints its message and the session goes on, until quit or the end of input stops
 * the server.
 */
package com.valvonia.riyaz;

import com.valvonia.riyaz.stub.AccountServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app on Robolectric, as a launcher would, with the account-server stand-in on 127.0.0.1, and reads
 * commands on standard input: show, tap TEXT, type HINT=TEXT, pick LABEL=ITEM, back, wait MS, allow, deny,
 * file PATH, shot FILE, sing HZ, relaunch, rotate, quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Driver {
    public static void main(String[] args) {
        // The property is set before JUnit starts, so Robolectric reads it when it sets up the
        // run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(Driver.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        AccountServer server = new AccountServer(0);
        Screen.server(server.url());
        Screen screen = Screen.launch();
        System.out.println("Ready. Commands: show, tap TEXT, type HINT=TEXT, pick LABEL=ITEM, back, wait MS, allow, deny, file PATH, shot FILE, sing HZ, relaunch, rotate, quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            // command is the first word. rest is everything after the first space, or "" when the
            // line has no space.
            String command = line.split(" ", 2)[0], rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
            // The browser page before the command is kept so that only a change is printed.
            String before = screen.browserPage;
            try {
                switch (command) {
                    // continue skips the browser check for a blank line.
                    case "": continue;
                    case "quit": server.stop(); return;
                    case "show": System.out.print(screen.show()); break;
                    case "tap": screen.tap(rest); break;
                    // Only the first "=" splits the arguments, so the text may itself contain "=".
                    // A missing "=" throws, and the catch below prints the error.
                    case "type": screen.type(rest.split("=", 2)[0], rest.split("=", 2)[1]); break;
                    case "pick": screen.pick(rest.split("=", 2)[0], rest.split("=", 2)[1]); break;
                    case "back": screen.back(); break;
                    case "wait": screen.waitMs(Long.parseLong(rest)); break;
                    case "allow": screen.allow(); break;
                    case "deny": screen.deny(); break;
                    case "file": screen.file(rest); break;
                    case "sing": screen.sing(Double.parseDouble(rest)); break;
                    case "relaunch": screen.relaunch(); break;
                    case "rotate": screen.rotate(); break;
                    case "shot": screen.shot(rest); System.out.println("Saved " + rest); break;
                    default: System.out.println("Unknown command: " + command);
                }
                if (!screen.browserPage.equals(before)) System.out.println(screen.browserPage);
            } catch (Throwable failure) { System.out.println(failure.getMessage()); }
        }
        // The end of standard input stops the server just as quit does.
        server.stop();
    }
}
