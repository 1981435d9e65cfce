package com.ixvodor.wewinprinter_api.printer;

import java.util.Locale;

/**
 * Stand-in for the printer vendor SDK's model tables (a device SDK): which names are the brand's printers.
 */
public final class ixvodorPrinterManager {

    private static final String[] PREFIXES = {"p1200", "h50", "h51", "w10", "ixvodor", "p20", "p30", "p31", "p50",
            "p51", "p70", "p70s", "ds50", "hs50", "ds51", "wb51", "tb60", "tp60", "ds60", "ml60", "cp50", "d50", "s1",
            "i70", "d70"};

    private ixvodorPrinterManager() {
    }

    /** H50 series: the H50 handhelds and their built-in printer hosts. */
    public static boolean IsH50SeriesPrinter(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        return lower.startsWith("h50") || lower.contains("ixvodor h5") || lower.contains("cahy-d02");
    }

    public static boolean IsIxvodorPrinter(String name) {
        if (name == null) {
            return false;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String prefix : PREFIXES) {
            if (lower.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
