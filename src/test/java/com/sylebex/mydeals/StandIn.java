package com.sylebex.mydeals;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the server stand-in (stubs/server/PortalStandIn.java) as its own process for the tests and
 * reads what it received.
 */
final class StandIn {
    private static final Path RECORD = Path.of("target", "stand-in", "received.log");
    private static Process process;

    static void start() throws Exception {
        if (process != null && process.isAlive()) {
            return;
        }
        Files.deleteIfExists(RECORD);
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/PortalStandIn.java", RECORD.toString()).redirectErrorStream(true).start();
        // Blocks on the first output line; stderr is merged into it, so a failure to start shows
        // up in the exception message.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.contains("listening")) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    }

    static void stop() throws InterruptedException {
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    static List<String> received() throws Exception {
        return Files.exists(RECORD) ? Files.readAllLines(RECORD) : List.of();
    }

    /** Runs the main looper until the stand-in has received a request whose line holds each part. */
    static String await(String... parts) throws Exception {
        // Up to 200 rounds of 50 ms, about 10 s in all; each round first runs the main looper's
        // queued tasks so that work the app posted there can send its request.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String line : received()) {
                if (List.of(parts).stream().allMatch(line::contains)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("stand-in received no request with " + List.of(parts) + ": " + received());
    }
}
