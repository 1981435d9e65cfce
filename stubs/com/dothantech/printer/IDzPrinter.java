// Stand-in for the label printer vendor's printer interface (LPAPI SDK, a device SDK that is not served).
// Printers are the bonded Bluetooth devices; support is decided by name patterns.
package com.dothantech.printer;

import java.util.regex.Pattern;

public interface IDzPrinter {

    class Factory {
        /** types: patterns ending in ';', each tested case-insensitively anywhere in the name. */
        public static boolean isPrinterSupported(String name, String types) {
            if (name == null || types == null) return false;
            for (String type : types.split(";")) {
                if (!type.isEmpty() && Pattern.compile(type, Pattern.CASE_INSENSITIVE).matcher(name).find()) {
                    return true;
                }
            }
            return false;
        }

        /** This stand-in keeps a printer open until LPAPI.closePrinter, whatever is set here. */
        public static void enableAutoDisconnect(boolean enable) {
        }
    }

    class PrinterAddress {
        public String shownName;
        public String macAddress;

        public PrinterAddress(String shownName, String macAddress) {
            this.shownName = shownName;
            this.macAddress = macAddress;
        }
    }

    enum PrintProgress { Connected, StartCopy, DataEnded, Success, Failed }

    class PrinterState {
    }

    class PrinterInfo {
    }

    class ProgressInfo {
    }
}
