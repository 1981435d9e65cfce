/*
 * Reports which vendor ROM and which CPU the device has, by reading system properties and
 * /proc/cpuinfo. The ROM checks (MIUI, EMUI, display id, board) each ask BuildProp.getInstance()
 * for a property with a null default. An IOException from BuildProp becomes false or null, so
 * callers get no exception. The smart-bar check looks for a public hasSmartBar method on Build
 * through reflection. Two methods read /proc/cpuinfo on their own: one pulls the value of the
 * first line containing "Hardware", and the other returns the raw start of the file. getCpuArch()
 * classifies that raw text by matching substrings. No state is shared between calls.
 */
package com.calbelix.util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;

public class SystemInfo {

    private static final String MIUI_UI_VERSION_CODE = "ro.miui.ui.version.code";

    private static final String MIUI_UI_VERSION_NAME = "ro.miui.ui.version.name";

    private static final String MIUI_STORAGE_PROP = "ro.miui.internal.storage";

    private static final String BUILD_VERSION_INCREMENTAL = "ro.build.version.incremental";

    private static final String EMUI_API_LEVEL_PROP = "ro.build.hw_emui_api_level";

    private static final String EMUI_VERSION_PROP = "ro.build.version.emui";

    private static final String BUILD_DISPLAY_ID = "ro.build.display.id";

    private static final String FLYME_NAME = "Flyme";

    private static final String FLYME_ICON_PROP = "persist.sys.use.flyme.icon";

    private static final String FLYME_SETUP_PROP = "ro.meizu.setupwizard.flyme";

    private static final String FLYME_PUBLISHED_PROP = "ro.flyme.published";

    private static final String BOARD_PROP = "ro.product.board";

    /**
     * check the rom is miui or not
     *
     * @return true or false
     */
    public static boolean isMiui() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            // Any one of the three MIUI properties being present is enough to count as MIUI.
            return prop.getProperty(MIUI_UI_VERSION_CODE,null) != null
                    || prop.getProperty(MIUI_UI_VERSION_NAME,null) != null
                    || prop.getProperty(MIUI_STORAGE_PROP,null) != null;
        } catch (final IOException ex) {
            return false;
        }
    }

    /**
     * get miui version
     *
     * @return miui version
     */
    public static String getMiuiVersion() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            // A missing property is concatenated as the text "null", for example "MIUI null 1234".
            return "MIUI " + prop.getProperty(MIUI_UI_VERSION_NAME,null) + " " + prop.getProperty(BUILD_VERSION_INCREMENTAL,null);
        } catch (final IOException ex) {
            return null;
        }
    }

    /**
     * check the rom is emui or not
     *
     * @return true or false
     */
    public static boolean isEmui() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            return prop.getProperty(EMUI_API_LEVEL_PROP,null) != null;
        } catch (final IOException ex) {
            return false;
        }
    }

    /**
     * get emui version
     *
     * @return emui version
     */
    public static String getEmuiVersion() {
        try {
            final BuildProp prop = BuildProp.getInstance();
            return prop.getProperty(EMUI_VERSION_PROP,null);
        } catch (final IOException ex) {
            return null;
        }
    }

    /**
     * check if Build has the hasSmartBar method
     *
     * @return true if the method exists
     */
    public static boolean hasSmartBar() {
        try {
            final Method method = Build.class.getMethod("hasSmartBar");
            // getMethod throws NoSuchMethodException rather than returning null, so the false
            // result comes from the catch block.
            return method != null;
        }
        catch (final Exception e) {
            return false;
        }
    }

    /**
     * get build display id
     *
     * @return build display id or null
     */
    public static String getDisplayId() {
        try {
            return BuildProp.getInstance().getProperty(BUILD_DISPLAY_ID,null);
        }
        catch (final IOException e) {
            return null;
        }
    }

    public static String getBoardName() {
        try {
            return BuildProp.getInstance().getProperty(BOARD_PROP,null);
        }
        catch (final IOException e) {
            return null;
        }
    }

    public static String getCpuHardware() {
        final String CPU_ADDR = "/proc/cpuinfo";

        try {
            final FileReader fr = new FileReader(CPU_ADDR);
            final BufferedReader br = new BufferedReader(fr);
            while (true) {
                final String s = br.readLine();
                if (s == null)
                    break;
                // Returns the text after the first colon with its leading whitespace kept; for
                // example, "Hardware\t: Qualcomm" gives " Qualcomm".
                if (s.contains("Hardware")) {
                    final String[] info = s.split(":");
                    br.close();
                    return info[1];
                }
            }
            br.close();
        }
        catch (final IOException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取CPU型号
     * @return
     */
    public static String getCpuInfo() {
        // On an x86 ABI the file is not read, and "Intel" is returned so that getCpuArch() matches
        // "intel".
        if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
            return "Intel";
        }

        String str = "";
        try {
            final String path = "/proc/cpuinfo";
            final RandomAccessFile reader = new RandomAccessFile(path, "r");
            // Only the first 1024 bytes are read. A shorter file leaves the rest of the buffer as
            // zero bytes, and indexOf(0) trims them off; for example, 300 bytes read gives
            // substring(0, 300).
            final byte[] info = new byte[1024];
            reader.read(info);
            reader.close();
            str = new String(info);
            final int location = str.indexOf(0);
            if (location != -1) {
                str = str.substring(0, location);
            }
        } catch (final IOException e) {
            // On failure str stays "", so callers get an empty string rather than null.
            e.printStackTrace();
        }
        return str;
    }

    public static String getCpuArch() {
        final String cpuInfo = getCpuInfo();
        // An empty result, as after a read failure, is reported as "ARM".
        if (cpuInfo == null || cpuInfo.length() < 1) {
            return "ARM";
        }
        // Lowercasing lets text such as "AArch64 Processor" match "aarch64".
        final String cpuStr = cpuInfo.toLowerCase();
        if (cpuStr.contains("armv5") || cpuStr.contains("armv6") || cpuStr.contains("armv7") ||
                cpuStr.contains("aarch64") || cpuStr.contains("aarch32")) {
            return "ARM";
        } else if (cpuStr.contains("intel")) {
            return "X86";
        }

        // Text that mentions neither an ARM revision nor Intel is reported as "unknown".
        return "unknown";
    }
}
