/*
 * Decides from JsseDebugConfig whether a trace option is on, and prints byte arrays as hex dumps.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.HexFormat;

/**
 * Debug traces, driven by the system property javax.net.debug: an option is
 * on when the property names it, and "all" turns every option on.
 */
public final class Debug {

    private Debug() {
    }

    /** @return a Debug when the option is on, else null */
    static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        JsseDebugConfig config = JsseDebugConfig.instance;
        // contains is a substring test on the whole property value, so a value such as ssl,all
        // turns every option on.
        return config != null && (config.options.contains("all") || config.options.contains(option));
    }

    /** Prints the title, then the data in hex, 16 bytes a line. */
    public static void println(PrintStream out, String title, byte[] data) {
        out.println(title + " [" + data.length + " bytes]");
        HexFormat hex = HexFormat.ofDelimiter(" ");
        // 20 bytes print as the title line, then one line of 16 bytes and one of 4. An empty array
        // prints only the title with [0 bytes].
        for (int i = 0; i < data.length; i += 16) {
            out.println(hex.formatHex(data, i, Math.min(data.length, i + 16)));
        }
    }
}
