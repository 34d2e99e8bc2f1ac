package kd.mmc.sfc.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.host.FormHost;

/**
 * Runs form host commands, as a user would type them, and returns what the host printed.
 */
public final class HostScript {
    private HostScript() {
    }

    /** Runs the given lines after the lines that every test of a form starts with. */
    public static String run(String[] first, String... lines) {
        String[] all = Arrays.copyOf(first, first.length + lines.length);
        System.arraycopy(lines, 0, all, first.length, lines.length);
        return run(all);
    }

    public static String run(String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new FormHost(new PrintStream(bytes, true, StandardCharsets.UTF_8)).run(new StringReader(String.join("\n", lines)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String output = bytes.toString(StandardCharsets.UTF_8);
        if (output.contains("[exception]")) {
            throw new AssertionError("the host printed an exception:\n" + output);
        }
        return output;
    }
}
