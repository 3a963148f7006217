/*
 * Runs the app as an interactive session: main runs this class's single test through JUnit and
 * exits with 0 on success and 1 otherwise. The test copies the previous session's preferences into
 * the app, reads command lines from standard input and hands each to Phone.run, printing the
 * screen after each one, then saves the preferences back even if the loop throws. A failing
 * command prints the throwable and only the app's own stack frames, and the session goes on.
 */
package com.brirovik.patient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (README): the app on Robolectric, driven by typed commands on standard input. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /** The app's settings of the last run (Robolectric gives each run a new data folder): a later run is not a first run. */
    private static final File SAVED = new File("target/phone/data.xml");

    @Test
    public void run() throws Exception {
        File prefs = new File(Phone.app().getDataDir(), "shared_prefs/data.xml");
        // Only an existing save is copied in; the first session starts with the app's defaults and
        // so shows the first-use guide.
        if (SAVED.exists()) {
            prefs.getParentFile().mkdirs();
            Files.copy(SAVED.toPath(), prefs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try {
            repl();
        } finally {
            if (prefs.exists()) {
                SAVED.getParentFile().mkdirs();
                Files.copy(prefs.toPath(), SAVED.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void repl() throws Exception {
        Phone phone = new Phone().launch();
        System.out.print(phone.screen());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Stops at end of input or at a line that is just quit; a blank line is skipped without
        // printing the screen again.
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.trim().isEmpty()) continue;
            System.out.println("> " + line);
            try {
                phone.run(line);
            } catch (Throwable t) {
                System.out.println("!! " + t);
                for (StackTraceElement e : t.getStackTrace()) {
                    if (e.getClassName().startsWith("com.brirovik")) System.out.println("!!   at " + e);
                }
            }
            System.out.print(phone.screen());
        }
    }
}
