/*
 * Static helpers for an Android app: unit constants and converters for time, bytes and bitrates,
 * text, date and JSON formatting, byte-order, IPv4 and MAC conversions, MD5 hex digests,
 * preference and Bundle writers, quality-score formulas and small reflection helpers. Most methods
 * are independent and stateless; the only shared state is the sequence counter, the Random used by
 * shuffleJsonArray, a main-thread Handler and the Application resolved once when the class loads.
 * The JSON builders call each other recursively so nested collections and maps end up as nested
 * arrays and objects. Many readers and formatters return a fallback such as "", "0", an empty JSON
 * value or a default instead of throwing.
 */
package com.calbelix.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calbelix.common.TrafficResultInfo;
import com.calbelix.preference.Preferences;

/**
 * All members are static, and field initializers run in textual order the first time any member is
 * touched, so the Handler is created and the Application lookup runs on that first use.
 */
public class CommonUtils2 {
    public static final String LOG_TAG = "MobileIQ:Utils";
    public static final long MILLIS_PER_SECOND = 1000L;
    public static final long MICROS_PER_MILLI = 1000L;
    public static final long NANOS_PER_MICRO = 1000L;
    public static final long MICROS_PER_SECOND = 1000L * 1000L;
    public static final long NANOS_PER_SECOND = 1000L * 1000L * 1000L;
    public static final long SECONDS_PER_MINUTE = 60;
    public static final long MINUTES_PER_HOUR = 60;
    public static final long HOURS_PER_DAY = 24;
    /**
     * Derived from the minute and hour constants: 60 * 60 = 3600; SECONDS_PER_DAY below is 3600 *
     * 24 = 86,400.
     */
    public static final long SECONDS_PER_HOUR =
            (SECONDS_PER_MINUTE * MINUTES_PER_HOUR);
    public static final long SECONDS_PER_DAY =
            (SECONDS_PER_HOUR * HOURS_PER_DAY);
    public static final long MILLIS_PER_CENTISECOND = 10;
    public static final int MILLIS_PER_MINUTE = 60000;

    /**
     * Both byte constants are 1024; the byte formatters and getBitsPerUnit use this binary step,
     * so BYTES_PER_MB = 1,048,576 and BYTES_PER_GB = 1,073,741,824.
     */
    public static final long KILOBYTE_IN_BYTES = 1024;
    public static final long KIBIBYTE_IN_BYTES = 1024;

    public static final long KIBI_BYTES_UNIT = 1024;
    public static final long THOUSAND = 1000;
    public static final long MILLIS_PER_SECOND_B = 1000;
    public static final long MILLIS_PER_SECOND_C = 1000;
    /**
     * Binary multiples built from KILOBYTE_IN_BYTES; BYTES_PER_TB reaches 1,099,511,627,776, still
     * well inside the long range.
     */
    public static final long BYTES_PER_MB = KILOBYTE_IN_BYTES * KILOBYTE_IN_BYTES;
    public static final long BYTES_PER_GB =
            KILOBYTE_IN_BYTES * KILOBYTE_IN_BYTES * KILOBYTE_IN_BYTES;
    public static final long BYTES_PER_TB = KILOBYTE_IN_BYTES * BYTES_PER_GB;

    /**
     * Decimal multiples (1,000,000 and 1,000,000,000); the rate formatters use these as bucket
     * thresholds in both byte and bit modes.
     */
    public static final long BITS_PER_MEGA = THOUSAND * THOUSAND;
    public static final long BITS_PER_GIGA = THOUSAND * BITS_PER_MEGA;
    public static final long BITS_PER_GIGA_ALT = 1000000000L;
    public static final String SHARED_PREFS_NAME = "share_preference";

    /**
     * Starts at 1 and nextSequence increments before reading, so the first value handed out is 2;
     * AtomicLong gives concurrent callers distinct values.
     */
    private static AtomicLong SEQUENCE = new AtomicLong(1);
    /**
     * Finds the first run of decimal digits; parseBitrate uses it to pull the numeric part of a
     * bitrate string.
     */
    private static final Pattern NUMBER_REGEX_PATTERN = Pattern.compile("\\d+");
    /**
     * Every part of this pattern is optional, so it also matches the empty string at each digit
     * position; parseBitrate keeps calling find until a non-empty match turns up.
     */
    private static final Pattern UNIT_REGX_PATTERN= Pattern.compile("([GMK]?(b|bps|B)?)");
    /**
     * Used by formatTime only when the caller passes a null pattern.
     */
    private static String DEFAULT_DATE_PATTERN = "yyyy.MM.dd HH:mm:ss";

    /**
     * Bound to the main Looper so postToMain can queue work onto the UI thread from any thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Resolved once during class initialization; it stays null for the life of the process if both
     * reflective lookups in findApplication fail at that moment.
     */
    private static final Application APPLICATION = findApplication();
    /**
     * Shared unseeded generator, so shuffleJsonArray produces a different order on each run.
     */
    private static Random RANDOM = new Random();

    /**
     * Upper-case digit table indexed by a 4-bit nibble (0 to 15) in md5HexUpper.
     */
    private static final char[] HEX_DIGITS =
            {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Null gives "null", an empty list "[]", otherwise elements are appended through
     * StringBuilder.append(Object) with ", " between them, e.g. [1, null, 3] becomes "[1, null,
     * 3]".
     */
    public static String formatList(final List<?> list) {
        if (list == null) {
            return "null";
        }
        if (list.size() == 0) {
            return "[]";
        }

        // Capacity of seven characters per element is only a sizing hint; the builder grows as
        // needed.
        final StringBuilder sb = new StringBuilder(list.size() * 7);
        sb.append('[');
        sb.append(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            sb.append(", ");
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }

    /**
     * Reads the hardware address of the interface named wlan0, switching Wi-Fi on first when it is
     * off and back off afterwards, and returns null when no such interface exists or enumeration
     * throws SocketException. Only SocketException is caught, so a null Application makes the
     * first line throw.
     */
    public static byte[] getWifiMacAddress() {
        try {
            WifiManager wm = (WifiManager)CommonUtils2.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            boolean enabled = false;
            // The assignment inside the condition records whether Wi-Fi was on before; when wm is
            // null, enabled stays false but the restore step also checks wm, so nothing is
            // toggled.
            if (wm != null && (enabled = wm.isWifiEnabled()) == false) {
                wm.setWifiEnabled(true);
            }

            byte[] mac = null;
            // Stops at the first interface whose display name or name is wlan0; any later match is
            // ignored.
            Enumeration nis = NetworkInterface.getNetworkInterfaces();
            while(nis.hasMoreElements()) {
                NetworkInterface ni = (NetworkInterface) nis.nextElement();
                if ("wlan0".equals(ni.getDisplayName()) || "wlan0".equals(ni.getName())) {
                    mac = ni.getHardwareAddress();
                    break;
                }
            }

            // Restores the earlier state: Wi-Fi is turned off again only if this method was the
            // one that turned it on.
            if (wm != null && !enabled) {
                wm.setWifiEnabled(false);
            }
            return mac;
        } catch (SocketException e) {
            if (Logger.enabled) {
                Logger.errorWithStack(LOG_TAG, e);
            }
        }

        return null;
    }

    /**
     * Returns "" rather than null when no address was found, so callers can concatenate the result
     * directly.
     */
    public static String getWifiMacAddressString() {
        byte[] mac = getWifiMacAddress();
        if (mac == null) {
            return "";
        }

        return formatMacAddress(mac);
    }

    /**
     * Joins each byte as two upper-case hex digits with ':' between them, e.g. {0x0A, (byte) 0xFF}
     * gives "0A:FF"; an empty array gives "".
     */
    public static String formatMacAddress(byte[] mac) {
        if (mac == null) return "";

        final StringBuilder sb = new StringBuilder();

        boolean firstItem = true;
        for (byte b : mac) {
            if (firstItem) {
                firstItem = false;
            } else {
                sb.append(":");
            }
            // For a negative Byte, %X formats the unsigned value, so (byte) 0xFF prints "FF";
            // Locale.ENGLISH keeps the digits in ASCII.
            sb.append(String.format(Locale.ENGLISH, "%02X", b));
        }

        return sb.toString();
    }

    /**
     * Returns bits per second for strings such as "10Mbps" or "2KB", and 0 for null, empty or any
     * string that is not digits followed by one of the listed case-sensitive suffixes, e.g.
     * "10kbps" gives 0.
     */
    public static long parseBitrate(String bitrate) {
        long br = 0;
        // The whole string must match, so leading spaces or a decimal point such as "1.5M" fall
        // through to the 0 result.
        if (!TextUtils.isEmpty(bitrate) && bitrate.matches("\\d+(G|M|K|GB|MB|KB|B|Gbps|Mbps|Kbps|bps|Gb|Mb|Kb|b)")) {
            Matcher numberMatcher = NUMBER_REGEX_PATTERN.matcher(bitrate);
            Matcher unitMatcher = UNIT_REGX_PATTERN.matcher(bitrate);

            String unit = "";
            // For "10Mbps", find returns empty matches at the two digits and then "Mb", because
            // the alternation stops at its first branch "b"; getBitsPerUnit still maps "Mb" to
            // 1,000,000.
            while (TextUtils.isEmpty(unit) && unitMatcher.find()) {
                unit = unitMatcher.group();
            }

            // The number is the first digit run, so "10Mbps" yields "10" and a result of 10 *
            // 1,000,000 = 10,000,000; "2KB" yields 2 * 8192 = 16,384.
            if (!TextUtils.isEmpty(unit) && numberMatcher.find()) {
                String number = numberMatcher.group();
                Long bitsPerUnit = getBitsPerUnit(unit);
                // Long.parseLong throws NumberFormatException when the digit run is too long for a
                // long; nothing here catches it.
                br = Long.parseLong(number) * bitsPerUnit;
            }
        }
        return br;
    }

    /**
     * Bit units are decimal (K = 1000, M = 1,000,000, G = 1,000,000,000) while byte units are
     * binary and multiplied by 8 (B = 8, KB = 8192, MB = 8,388,608); empty or unrecognised units
     * give 1.
     */
    public static long getBitsPerUnit(String unit) {
        if (TextUtils.isEmpty(unit)) {
            return 1;
        }

        if (unit.matches("G(b|bps)?")) {
            return BITS_PER_GIGA;
        } else if (unit.matches("M(b|bps)?")) {
            return BITS_PER_MEGA;
        } else if (unit.matches("K(b|bps)?")) {
            return THOUSAND;
        } else if (unit.matches("(b|bps)")) {
            return 1;
        } else if (unit.matches("GB")) {
            // 1024^3 * 8 = 8,589,934,592 bits per gigabyte.
            return KIBIBYTE_IN_BYTES * KIBIBYTE_IN_BYTES * KIBIBYTE_IN_BYTES * 8;
        } else if (unit.matches("MB")) {
            return KIBIBYTE_IN_BYTES * KIBIBYTE_IN_BYTES * 8;
        } else if (unit.matches("KB")) {
            return KIBIBYTE_IN_BYTES * 8;
        } else if (unit.matches("B")) {
            return 8;
        }

        return 1;
    }

    /**
     * Returns the current system wall time as Unix time (milliseconds since epoch - 01/01/1970).
     */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Monotonic clock with an arbitrary origin; meaningful only as a difference between two
     * readings.
     */
    public static long nowNanos() {
        return System.nanoTime();
    }

    /**
     * Returns the current system wall time in microseconds.
     */
    public static long currentMicros() {
        // Millisecond clock scaled up, so the last three digits of the result are always zero.
        return System.currentTimeMillis() * 1000;
    }

    public static long nanoTimeMicros() {
        // Monotonic, not wall time; the division by 1000 truncates sub-microsecond remainders.
        return System.nanoTime()/1000;
    }

    /**
     * Pre-increment, so successive calls return 2, 3, 4 and so on.
     */
    public static long nextSequence() {
        return SEQUENCE.incrementAndGet();
    }

    /**
     * Reads one byte per call until end of stream and decodes with the platform default charset;
     * the stream is not closed here, so the caller still owns it.
     */
    public static String readStreamToString(InputStream in) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            bos.write(b);
        }
        // ByteArrayOutputStream.toString() uses the default charset, so multi-byte text decodes
        // correctly only if it matches that charset.
        return bos.toString();
    }

    /**
     * Returns the raw resource as text decoded with the default charset, or "" after logging when
     * opening or reading fails; the reader is closed in every case.
     */
    public static String readRawResourceText(Context context, int resId) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(context.getResources().openRawResource(resId)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                // Each line is re-terminated with "\n", so "\r\n" endings become "\n" and a final
                // newline is added even if the resource has none.
                buffer.append(line).append("\n");
            }
            return buffer.toString();
        } catch (Exception e) {
            if(Logger.enabled) {
                Logger.errorWithStack(e);
            }
        } finally {
            // Closing the BufferedReader also closes the resource stream under it; closeQuietly
            // tolerates the null left when opening failed.
            closeQuietly(in);
        }

        return "";
    }

    /**
     * Parses a raw resource as one JSON object; a missing resource or a parse error is logged and
     * an empty JSONObject is returned, so callers cannot tell failure from an empty object.
     */
    public static JSONObject readRawResourceJsonObject(Context context, int resId) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(context.getResources().openRawResource(resId)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line);
            }
            // Lines are joined with no separator here, unlike the text and array readers.
            return new JSONObject(buffer.toString());
        } catch (Exception e) {
            if(Logger.enabled) {
                Logger.errorWithStack(e);
            }
        } finally {
            closeQuietly(in);
        }

        return new JSONObject();
    }

    /**
     * Same reading loop as readRawResourceText, then parses the text as a JSON array; any failure
     * yields an empty JSONArray.
     */
    public static JSONArray readRawResourceJsonArray(Context context, int resId) {
        BufferedReader in = null;
        try {
            in = new BufferedReader(
                    new InputStreamReader(context.getResources().openRawResource(resId)));
            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = in.readLine()) != null) {
                buffer.append(line).append("\n");
            }
            return new JSONArray(buffer.toString());
        } catch (Exception e) {
            if(Logger.enabled) {
                Logger.errorWithStack(e);
            }
        } finally {
            closeQuietly(in);
        }

        return new JSONArray();
    }
    /**
     * Creates an instance of the named class through its public no-argument constructor and calls
     * the named public method with param; every failure, including a null param, is logged and
     * swallowed.
     */
    private static void callMethodOnNewInstance(Object param, String className, String methodName) {
        try {
            // The lookup uses param's exact runtime class, so getMethod finds the method only if
            // it is declared with that exact parameter type.
            Class classTypeArr[] = {param.getClass()};

            Class clz = Class.forName(className);
            Method method = clz.getMethod(methodName, classTypeArr);
            method.invoke(clz.newInstance(), param);
        } catch (Exception ex) {
            Logger.error(LOG_TAG, "init " + className + " failed, exception : " + ex.getMessage());
        }
    }

    /**
     * Treats bytes[0] as the least significant byte, e.g. {0x01, 0x00, 0x00, 0x00} gives 1; only
     * the first four bytes are read and a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        int result = 0;
        for (int i=0; i<4; i++) {
            // Masking with 0xFF stops sign extension of negative bytes; the shifted bytes never
            // overlap, so += acts like a bitwise OR.
            result += (bytes[i]&0x00FF) << (8*i);
        }
        return result;
    }

    /**
     * Treats b[0] as the most significant byte, e.g. {0, 0, 1, 0} gives 256; any array that is
     * null or not exactly four bytes long gives 0.
     */
    public static int bytesToIntBigEndian(byte[] b) {
        if(b == null || b.length != 4)
            return 0;

        return (b[3] & 0x000000FF) |
                (b[2] << 8 & 0x0000FF00) |
                (b[1] << 16 & 0x00FF0000) |
                (b[0] << 24 & 0xFF000000);
    }

    public static String intToIp(int ip) {
        InetAddress address = null;
        // Four bytes are always a legal IPv4 length for getByAddress, so no lookup happens and no
        // network access is needed.
        byte[] bytes = intToBytesLittleEndian(ip);

        try {
            address = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }

        return address.getHostAddress();
    }

    /**
     * Reinterprets the little-endian int as unsigned, so {FF, FF, FF, FF} gives 4,294,967,295
     * instead of -1.
     */
    public static long bytesToUnsignedInt(byte[] bytes) {
        long result = bytesToIntLittleEndian(bytes)&0x00000000FFFFFFFFL;
        return result;
    }

    public static int ipToInt(String ipOrHost) {
        try {
            return bytesToIntLittleEndian(InetAddress.getByName(ipOrHost).getAddress());
        } catch (UnknownHostException e) {
        }
        return 0;
    }

    /**
     * Adds prefix only when str does not already start with it; a null str throws
     * NullPointerException.
     */
    public static String ensurePrefix(String str, String prefix) {
        if (!str.startsWith(prefix)) {
            return prefix + str;
        }
        return str;
    }

    /**
     * Estimates a MOS score (1.0 to 4.5) from the given values.
     */
    public static double estimateMosScore(double bandwidth, double ratio, double delay, double jitter, double loss) {
        // Re is a piecewise-linear function of ratio that joins at each breakpoint: 6 at 0.3, 12
        // at 0.5, 18 at 0.8, 22 at 0.9, 25 at 1.0 and 45 at 3.0; values below 0 and from 3.0 up
        // use the final branch.
        double Re;
        if(0.0 <= ratio && ratio < 0.3){
            Re = ratio * 20.0;
        } else if (0.3 <= ratio && ratio < 0.5){
            Re = ratio * 30.0 - 3.0;
        } else if (0.5 <= ratio && ratio < 0.8){
            Re = ratio * 20.0 + 2.0;
        } else if (0.8 <= ratio && ratio < 0.9){
            Re = ratio * 40.0 - 14.0;
        } else if (0.9 <= ratio && ratio < 1.0){
            Re = ratio * 30.0 - 5.0;
        } else if (1.0 <= ratio && ratio < 3.0){
            Re = ratio * 10.0 + 15.0;
        }else {
            Re = ratio * 5.0 + 30.0;
        }
        // Caps the ratio term at 94, the same ceiling applied to the delay terms and to R0.
        Re = Math.min(94, Re);

        double Rd = scoreFromDelay(delay);

        // The delay is inflated by jitter and three times loss, and the difference between the two
        // delay scores becomes the jitter and loss penalty.
        double newDelay = delay + jitter + 3.0 * loss;
        double Rd1 = scoreFromDelay(newDelay);

        // When both delay scores hit the 94 cap the penalty is fixed at 94. Worked case: bandwidth
        // 0, ratio 0.5, delay 100, jitter 20, loss 10 gives Re 12, Rd 2.857, Rd1 4.286, so temp =
        // 2.857 + 0 + 12 + 1.429 = 16.286.
        double temp = Rd + bandwidth + Re + (Rd1 >= 94 && Rd >= 94 ? 94 : Math.min(94, Rd1 - Rd));
        double R0 = 94.0;
        double R = Math.max(0, R0 - temp);

        double mos;
        // R of 0, R of 100 or more, or NaN (which fails R > 0) all map to the minimum score of
        // 1.0; R can exceed 94 only when temp is negative.
        if(!(R > 0) || R >= 100){
            mos = 1.0;
        } else {
            // Cubic mapping of R to a score; for the worked case R = 94 - 16.286 = 77.714 gives 1
            // + 2.811 + 0.215 which is about 4.03.
            mos = 1.0 + 0.03617*R + (R - 60.0)*R*(100.0 - R) * 7.0 * 0.000001;
        }

        // Caps the result at 4.5, the upper end stated in the method's doc.
        return Math.min(mos, 4.5);
    }

    /**
     * Piecewise-linear and continuous: 0 at delay 0, 5 at 175, 27 at 350, then 11 points per
     * further 150, e.g. 262.5 gives 87.5 * 22 / 175 + 5 = 16. Negative or NaN delay gives 0 and
     * the 94 cap is reached near 1263.6.
     */
    public static double scoreFromDelay(double delay) {
        double rv;
        if(0 <= delay && delay < 175){
            rv = delay * 5.0/175.0 + 0.0;
        } else if (175.0 <= delay && delay < 350.0){
            rv = (delay - 175.0) * 22.0/175.0 + 5.0;
        } else if (delay >= 350.0){
            rv = (delay - 350.0) * 11.0/150.0 + 27;
        } else {
            rv = 0.0;
        }

        return Math.min(94, rv);
    }

    /**
     * Weighted quality score from the given metrics, or -1 if any input is negative.
     */
    public static double qualityScoreFromMetrics(double success_percent,
                                                 long dns_delay_ms,
                                                 long ping_rtt_ms,
                                                 long ping_user_rtt_ms,
                                                 long ping_user_jitter_ms,
                                                 long total_download_bytes) {

        // Stays -1 whenever any validation below breaks out of the do-while(false) block, which
        // serves as a breakable block and never loops.
        double ret = -1.0;
        do {
            if (success_percent < 0)
                break;
            if (dns_delay_ms < 0)
                break;
            if (ping_rtt_ms < 0)
                break;
            if (ping_user_rtt_ms < 0)
                break;
            if (ping_user_jitter_ms < 0)
                break;
            if (total_download_bytes < 0)
                break;

            /**********网站响应时间*********/
            long website_rsp_time_ms = ping_rtt_ms + ping_user_rtt_ms;
            double uw_score = 0.0;
            // The summed value is integer-divided by 1000 before banding, e.g. 150,000 + 50,000 =
            // 200,000 becomes 200, which lands in the 195 to 270 band: (270 - 200) * 20 / 75 + 40
            // = 58.67. Values of 60,000 and above after division leave the score at 0.
            website_rsp_time_ms /= 1000;
            do {
                if (website_rsp_time_ms < 0)
                    break;

                if (website_rsp_time_ms < 140) {
                    //100~80
                    uw_score = (140 - website_rsp_time_ms) * (100 - 80) / 140.0 + 80;
                }

                else if (website_rsp_time_ms < 195) {
                    //  80~60
                    uw_score = (195 - website_rsp_time_ms) * (80 - 60) / 55.0 + 60;
                }

                else if (website_rsp_time_ms < 270) {
                    // 60~40
                    uw_score = (270 - website_rsp_time_ms) * (60 - 40) / 75.0 + 40;
                }

                else if (website_rsp_time_ms < 500) {
                    // 40~20
                    uw_score = (500 - website_rsp_time_ms) * (40 - 20) / 230.0 + 20;
                }

                else if (website_rsp_time_ms < 60000) {
                    // 20~0
                    uw_score = (60000 - website_rsp_time_ms) * (20 - 0) / 60000.0 + 0;
                }

            } while (false);

            // The bands already produce 0 to 100; clamping keeps that range for any input the
            // bands miss.
            uw_score = clamp(uw_score, 0, 100);
            /**********网站响应时间*********/

            /**********url request time*********/
            long url_request_time_ms = dns_delay_ms + ping_rtt_ms + ping_user_jitter_ms;
            double urt_score = 0.0;
            // Same division by 1000, e.g. 3,000,000 becomes 3000, which lands in the 2000 to 6500
            // band: (6500 - 3000) * 20 / 4500 + 60 = 75.56.
            url_request_time_ms = url_request_time_ms / 1000;
            do {
                if (url_request_time_ms < 0)
                    break;

                if (url_request_time_ms < 2000) {
                    //100~80
                    urt_score = (2000 - url_request_time_ms) * (100 - 80) / 2000.0 + 80;
                }

                else if (url_request_time_ms < 6500) {
                    //80~60
                    urt_score = (6500 - url_request_time_ms) * (80 - 60) / 4500.0 + 60;
                }

                else if (url_request_time_ms < 11500) {
                    // 60~40
                    urt_score = (11500 - url_request_time_ms) * (60 - 40) / 5000.0 + 40;
                }

                else if (url_request_time_ms < 21000) {
                    // 40~20
                    urt_score = (21000 - url_request_time_ms) * (40 - 20) / 9500.0 + 20;
                }

                else if (url_request_time_ms < 60000) {
                    // 20~0
                    urt_score = (60000 - url_request_time_ms) * (20 - 0) / 60000.0 + 0;
                }

            } while (false);

            urt_score = clamp(urt_score, 0, 100);
            /**********url request time*********/

            /**********Speed*********/
            total_download_bytes = total_download_bytes / KILOBYTE_IN_BYTES;//KB
            double speed_score = 0;

            do {
                if (total_download_bytes < 0)
                    break;
                // Each 40 KB step up to 160 KB adds 20 points, then 160 to 300 KB covers 80 to
                // 100, e.g. 204,800 bytes = 200 KB gives 80 + 40 * 20 / 140 = 85.71; 300 KB and
                // above scores 100.
                if (total_download_bytes < 40) {
                    speed_score = 0 + total_download_bytes * 20 / 40.0;
                }
                else if (total_download_bytes < 80) {
                    speed_score = 20 + (total_download_bytes - 40) * 20 / 40.0;
                }
                else if (total_download_bytes < 120) {
                    speed_score = 40 + (total_download_bytes - 80) * 20 / 40.0;
                }
                else if (total_download_bytes < 160) {
                    speed_score = 60 + (total_download_bytes - 120) * 20 / 40.0;
                }
                //80~100
                else if (total_download_bytes < 300) {
                    speed_score = 80 + (total_download_bytes - 160) * 20 / 140.0;
                }
                //100
                else {
                    speed_score = 100;
                }

            } while (false);
            speed_score = clamp(speed_score, 0, 100);
            /**********Speed*********/

            /**********Connection Success Rate*********/
            double conn_success_rate = 0;

            // Success percentages below 97 share 0 to 20 points, while 97 to 98, 98 to 99 and 99
            // to 99.9 each span 20 points, e.g. 98.5 gives 40 + 0.5 * 20 = 50.
            do {
                if (success_percent < 0)
                    break;
                // 0~20
                if (success_percent < 97) {
                    conn_success_rate = success_percent * 20 / 97;
                }
                //20~40
                else if (success_percent < 98) {
                    conn_success_rate = 20 + (success_percent - 97) * 20 / 1;
                }
                //40~60
                else if (success_percent < 99) {
                    conn_success_rate = 40 + (success_percent - 98) * 20 / 1;
                }
                //60~80
                else if (success_percent < 99.9) {
                    conn_success_rate = 60 + (success_percent - 99) * 20 / 0.9;
                }
                // 80~100
                else {
                    // From 99.9 the slope is 200 points per percent, so 100 gives exactly 100 and
                    // anything higher is clamped to 100 on the next line.
                    conn_success_rate = 80 + (success_percent - 99.9) * 20 / 0.1;
                }
                conn_success_rate = clamp(conn_success_rate, 0, 100);
            } while (false);
            /**********Connection Success Rate*********/

            //Total Scores.
            ret = 0.2 * uw_score
                + 0.3 * urt_score
                + 0.3 * speed_score
                + 0.2 * conn_success_rate;
        } while (false);

        // The weights 0.2, 0.3, 0.3 and 0.2 sum to 1, so valid input yields 0 to 100; combining
        // the worked component values 58.67, 75.56, 85.71 and 50 gives about 70.11.
        return ret;
    }

    /**
     * Return the time string in yyyy-MM-dd kk:mm format for a time value in microseconds.
     *
     * @param micros
     * @return
     */
    public static String formatTimeMinute(long micros){
        // Zero input short-circuits to "0" before any date conversion.
        if(micros == 0){
            return "0";
        }

        // Inputs under 1000 microseconds truncate to 0 milliseconds and also return "0" instead of
        // an epoch date.
        long millis = micros/MICROS_PER_MILLI;
        if(millis == 0){
            return "0";
        }
        return (DateFormat.format("yyyy-MM-dd kk:mm", millis)).toString();
    }

    /**
     * Formats with the default locale and time zone; a new formatter is built on every call, and a
     * null date throws.
     */
    public static String formatDate(Date time) {
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter1.format(time);
    }

    /**
     * Loads the drawable and attaches a color filter with saturation 0, so it draws in grayscale
     * while keeping alpha.
     */
    public static Drawable getGrayDrawable(Context context, int rid){
        Drawable drawable =  context.getResources().getDrawable(rid);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 collapses each pixel's RGB to its luminance; 1 would leave colors
        // unchanged.
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(filter);
        return drawable;
    }

    public static String getResourceString(Context context, int rid){
        return context.getResources().getString(rid);
    }

    /**
     * The same index string is the key in both maps and is appended to nameList, so the list keeps
     * insertion order while the maps hold the two localized strings; a repeated index overwrites
     * the map entries but adds a second list entry.
     */
    public static void putLocalizedStrings(Context context, int index,
                                           int speedRes,
                                           Map<String, String> nameMap,
                                           List nameList,
                                           Map<String, String> holderMap,
                                           int nameRes){
        nameMap.put(String.valueOf(index), context.getResources().getString(speedRes));
        nameList.add(String.valueOf(index));
        holderMap.put(String.valueOf(index), context.getResources().getString(nameRes));
    }

    // Rotate Animation ---------------------------
    public static RotateAnimation createRotateAnimation(float toDegrees) {
        // Pivots at the view's center (0.5 of its own width and height) and turns from 0 to
        // toDegrees.
        RotateAnimation animation = new RotateAnimation(0, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setDuration(500);
        // fillAfter keeps the view at the final angle after the 500 ms linear run ends instead of
        // snapping back.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * A string of only whitespace counts as non-empty here, unlike the trimmed checks in
     * md5HexUpper and ensureHttpsPrefix.
     */
    public static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    public static void showLongToast(Context context, int rid) {
        showToast(context, rid, Toast.LENGTH_LONG);
    }

    /**
     * Wraps Toast.makeText with a string resource id; duration is one of the Toast LENGTH
     * constants.
     */
    public static void showToast(Context context, int rid, int duration) {
        Toast.makeText(context, rid, duration).show();
    }

    /**
     * Uses binary steps with two decimals, e.g. 1023 gives "1023 B", 1536 gives "1.50 KB",
     * 1,572,864 gives "1.50 MB"; negative values fall into the byte branch. String.format uses the
     * default locale, so the decimal separator may be a comma.
     */
    public static String formatBytes(long input) {
        String sizeString;
        if (input < KILOBYTE_IN_BYTES) {
            sizeString = String.format("%d B", input);
        } else if (input < BYTES_PER_MB) {
            sizeString = String.format("%.02f KB", input / (double) KILOBYTE_IN_BYTES);
        } else if (input < BYTES_PER_GB) {
            sizeString = String.format("%.02f MB", input / (double) BYTES_PER_MB);
        } else if (input < BYTES_PER_TB) {
            sizeString = String.format("%.02f GB", input / (double) BYTES_PER_GB);
        } else {
            sizeString = String.format("%.02f TB", input / (double) BYTES_PER_TB);
        }
        return sizeString;
    }

    /**
     * Picks the bucket by decimal thresholds (1000, 1,000,000, 1,000,000,000) in both modes,
     * formats with one decimal, and isShort drops the per-second part of the suffix, e.g. " K"
     * instead of " KB/s".
     */
    public static String formatRate(long input, boolean isBitsPerSecond, boolean isShort) {
        // In byte mode the divisor is binary, e.g. 1500 gives 1500 / 1024 = 1.46, shown as "1.5
        // KB/s".
        if(!isBitsPerSecond) { //Bytes per second
            if (input < THOUSAND) {
                return String.format("%d%s", input, isShort ? " B" : " B/s");
            } else if (input < BITS_PER_MEGA) {
                double speed = input;
                return String.format("%.1f%s", speed / KILOBYTE_IN_BYTES,
                        isShort ? " K" : " KB/s");
            } else if (input < BITS_PER_GIGA) {
                double speed = input;
                return String.format("%.1f%s", speed / BYTES_PER_MB,
                        isShort ? " M" : " MB/s");
            } else {
                double speed = input;
                return String.format("%.1f%s", speed / BYTES_PER_GB,
                        isShort ? " G" : " GB/s");
            }
        }

        //Mbps
        String shortSuffix = " b";
        // In bit mode the divisors are decimal too, e.g. 2,500,000 gives "2.5 Mbps", or "2.5 M"
        // when short; values under 1000 use the " b" short suffix.
        if (input < THOUSAND) {
            return String.format("%d%s", input, isShort ? shortSuffix: " bps");
        } else if (input < BITS_PER_MEGA) {
            return String.format("%.1f%s", input / (double) THOUSAND,
                    isShort ? " K" : " Kbps");
        } else if (input < BITS_PER_GIGA) {
            return String.format("%.1f%s", input / (double) BITS_PER_MEGA,
                    isShort ? " M" : " Mbps");
        } else {
            return String.format("%.1f%s", input / (double) BITS_PER_GIGA,
                    isShort ? " G" : " Gbps");
        }
    }

    /**
     * Returns only the number, with two decimals and decimal divisors in both modes, e.g. 1500
     * gives "1.50" and 2,500,000 gives "2.50"; isShort is not read. rateUnitSuffix picks the
     * matching suffix using the same thresholds.
     */
    public static String formatRateNumber(long input, boolean isBitsPerSecond, boolean isShort) {
        if (!isBitsPerSecond) { //Bytes per second
            if (input < THOUSAND) {
                return String.format("%d", input);
            } else if (input < BITS_PER_MEGA) {
                double speed = input;
                return String.format("%.2f", speed / THOUSAND);
            } else if (input < BITS_PER_GIGA) {
                double speed = input;
                return String.format("%.2f", speed / BITS_PER_MEGA);
            } else {
                double speed = input;
                return String.format("%.2f", speed / BITS_PER_GIGA);
            }
        }

        //Mbps
        if (input < THOUSAND) {
            return String.format("%d", input);
        } else if (input < BITS_PER_MEGA) {
            return String.format("%.2f", input / (double) THOUSAND);
        } else if (input < BITS_PER_GIGA) {
            return String.format("%.2f", input / (double) BITS_PER_MEGA);
        } else {
            return String.format("%.2f", input / (double) BITS_PER_GIGA);
        }
    }

    /**
     * Divides the input by 1,000,000 and buckets the quotient against 60, 3600 and 86,400,
     * appending the unit literals shown; the first two buckets put a space before the literal and
     * the last two do not.
     */
    public static String formatDurationCn(long nanos) {
        // Integer division truncates, so any input below 1,000,000 gives a quotient of 0 and the
        // first bucket.
        long millis = nanos / MICROS_PER_SECOND;
        String result = "";
        if (millis < 60) {
            result = String.format(Locale.getDefault(), "%d %s", millis,"秒");
        } else if (millis < 3600) {
            result = String.format(Locale.getDefault(), "%d %s", millis/60, "分");
        } else if (millis < 86400) {
            // E.g. a quotient of 5400 yields 1 from the division and 30 from (5400 % 3600) / 60,
            // so both parts are printed; a zero remainder part is omitted.
            long hours = millis / 3600;
            result = String.format(Locale.getDefault(), "%d%s", hours,"小时");

            long minutes = (millis % 3600)/60;
            if (minutes > 0) {
                result += String.format(Locale.getDefault(), "%d%s",minutes,  "分钟");
            }
        } else {
            long days = millis / 86400;
            result = String.format(Locale.getDefault(), "%d%s", days, "天");
            long hours = (millis % 86400)/3600;
            if (hours > 0) {
                result += String.format(Locale.getDefault(), "%d%s", hours, "小时");
            }
        }
        return result;
    }

    /**
     * Splits the input divided by 1,000,000 into seconds, minutes and an uncapped hour count, e.g.
     * 3725 gives 1, 2 and 5, each followed by its literal; minutes and hours appear only when the
     * remaining count is non-zero.
     */
    public static String formatHmsSpaced(long nanos) {
        String result = "";
        long millis = nanos/MICROS_PER_SECOND;
        long seconds = millis%SECONDS_PER_MINUTE;
        long hmsNum = millis/SECONDS_PER_MINUTE;
        // The first format includes the empty result, so the string always ends with a space, and
        // each later format prepends to what came before.
        result = String.format(Locale.getDefault(), "%d %s %s", seconds, "秒", result);
        if (hmsNum > 0) {
            long minutes = hmsNum%MINUTES_PER_HOUR;
            hmsNum = hmsNum/MINUTES_PER_HOUR;
            result = String.format(Locale.getDefault(), "%d %s %s",minutes, "分", result);
        }
        if (hmsNum > 0) {
            result = String.format(Locale.getDefault(), "%d %s %s", hmsNum, "时" , result);
        }

        return result;
    }

    /**
     * Same splitting as formatHmsSpaced with ":" between parts, e.g. a quotient of 3725 gives "1 :
     * 2 : 5  " with no zero padding and two trailing spaces.
     */
    public static String formatClockTime(long nanos) {
        String result = "";
        long millis = nanos/MICROS_PER_SECOND;
        long seconds = millis%SECONDS_PER_MINUTE;
        long hmsNum = millis/SECONDS_PER_MINUTE;
        // An empty label plus the empty initial result leaves two spaces after the seconds number.
        result = String.format(Locale.getDefault(), "%d %s %s", seconds, "", result);
        if (hmsNum > 0) {
            long minutes = hmsNum%MINUTES_PER_HOUR;
            hmsNum = hmsNum/MINUTES_PER_HOUR;
            result = String.format(Locale.getDefault(), "%d %s %s",minutes,":", result);
        }
        if (hmsNum > 0) {
            result = String.format(Locale.getDefault(), "%d %s %s", hmsNum, ":" , result);
        }

        return result;
    }

    /**
     * Below one million the value is shown divided by 1000 with a millisecond suffix, otherwise
     * divided by one million with a seconds suffix, e.g. 2500 gives "2.5 ms" and 1,500,000 gives
     * "1.5 s"; isCn only chooses the suffix text.
     */
    public static String formatTimeUnit(long micros, boolean isCn) {
        if (isCn) {
            if (micros < MICROS_PER_SECOND) {
                return String.format("%.1f %s", micros / 1000.0, "毫秒");
            } else {
                return String.format("%.1f %s", micros / 1E06, "秒");
            }
        } else {
            if (micros < MICROS_PER_SECOND) {
                return String.format("%.1f %s", micros / 1000.0, "ms");
            } else {
                return String.format("%.1f %s", micros / 1E06, "s");
            }
        }
    }

    /**
     * The timestamp is read as seconds, unlike formatTime which takes milliseconds; an empty
     * pattern falls back to a default, while a null pattern throws on isEmpty.
     */
    public static String formatTimestampPattern(long timestamp, String pattern) {
        if (pattern.isEmpty()) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        }

        // Seconds times 1000; inputs beyond about 9.2e15 seconds overflow the long.
        final long millis = timestamp * 1000L;
        final SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
        return formatter.format(new Date(millis));
    }

    /**
     * Long.parseLong throws NumberFormatException for non-numeric or blank text, and that
     * propagates to the caller.
     */
    public static String formatTimestampString(String timestampString, String pattern) {
        long timestamp = Long.parseLong(timestampString);
        return formatTimestampPattern(timestamp, pattern);
    }

    public static String formatCurrentTime(String pattern) {
        return formatTime(System.currentTimeMillis(), pattern);
    }

    /**
     * Takes epoch milliseconds and formats in the default time zone; null selects
     * DEFAULT_DATE_PATTERN, while an empty pattern yields an empty string.
     */
    public static String formatTime(long milliseconds, String pattern) {
        String realPattern = pattern;
        if (null == realPattern) {
            realPattern = DEFAULT_DATE_PATTERN;
        }

        SimpleDateFormat dFormat = new SimpleDateFormat(realPattern);
        return dFormat.format(new Date(milliseconds));
    }

    /**
     * False when there is no active network at all, otherwise the connected flag of that network.
     */
    public static boolean isNetworkConnected(Context context) {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds a digit string: "8" for Wi-Fi or "6" otherwise, dpiIndex padded to four digits, one
     * check digit, then iiqId padded to six digits. E.g. Wi-Fi, dpiIndex 12, iiqId 345 gives
     * product 33,120, which divides by 9, so the check digit is 1 and the result is
     * "800121000345".
     */
    public static String buildEncodedId(boolean isWifi, int dpiIndex, long iiqId) {
        String result ;
        String firstChar = isWifi ? "8" : "6";
        int multiFix = isWifi ? 8: 6;
        // dpiIndex * multiFix is int arithmetic and is widened to long only when multiplied by
        // iiqId; for a non-negative product the check digit is 1 to 9.
        final long checkSum = dpiIndex*multiFix*iiqId%9 + 1;// make sure less than or equal to 9.
        // Ids longer than six digits are appended as is, so the total length grows with the id;
        // dpiIndex above 9999 also widens its field.
        if (String.valueOf(iiqId).length() <= 6) {
            result = String.format("%04d%d%06d", dpiIndex, checkSum, iiqId);
        } else {
            result = String.format("%04d%d%d", dpiIndex, checkSum, iiqId);
        }

        return firstChar + result;
    }

    /**
     * Two-pass decode: a bounds-only pass reads the image size, calcInSampleSize picks a
     * power-of-two reduction, and a second pass decodes at that reduced size in RGB_565.
     * Non-positive ids or sizes return null before decoding, and decode failures are printed and
     * return null.
     */
    public static Bitmap decodeSampledBitmap(Context context, int resourceId, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        if (resourceId <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return bitmap;
        }

        try {
            // 先进行图片采样
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeResource allocates no pixels and returns null;
            // only outWidth and outHeight are filled.
            options.inJustDecodeBounds = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
            //得到图片的实际高度和宽度
            final int picWidth = options.outWidth;
            final int picHeight = options.outHeight;
            // Reset to 1 so the bounds values above are not affected by any earlier sample size.
            options.inSampleSize = 1;
            //调用方法计算inSampleSize 值
            int sampleSize = calcInSampleSize(picWidth, picHeight, reqWidth, reqHeight);

            Logger.debug("MobileIQ:Utils", String.format("the scree Width:%d height:%d", reqWidth, reqHeight));
            Logger.debug("MobileIQ:Utils", String.format("the pic width:%d height:%d", picWidth, picHeight));
            Logger.debug("MobileIQ:Utils", String.format("the option insamplesite:%d", sampleSize));
            //把数据放回options 对应的几个值并进行复位
            options.outWidth = reqWidth;
            options.outHeight = reqHeight;
            // Must be cleared before the second decode or it would again return null with only
            // bounds.
            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inSampleSize = sampleSize;
            // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel, so
            // transparency is lost.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId, options);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Doubles the sample size while half of the sampled width or height still reaches the request,
     * e.g. 4000x3000 against 1080x1920: 2000 >= 1080 gives 2, then 1000 and 750 both fall short,
     * so 2 is returned. reqWidth and reqHeight need to be positive; decodeSampledBitmap checks
     * this before calling.
     */
    public static int calcInSampleSize(int picWidth, int picHeight, int reqWidth, int reqHeight) {
        int sampleSite = 1;
        // Integer division at each step, so the loop compares truncated dimensions.
        while (picWidth/sampleSite/2 >= reqWidth || picHeight/sampleSite/2 >= reqHeight) {
            sampleSite *=2;
        }
        return sampleSite;
    }

    /**
     * 函数描述：根据名字获取id
     */
    public static int getResourceIdByName(String classname, String var, Context context) {
        // Null context gives -1, while a name that is not found gives 0 from getIdentifier;
        // classname is passed as the resource type, such as "drawable".
        if(context == null)
            return -1;
        return context.getResources().getIdentifier(var, classname,
                context.getPackageName());
    }

    /**
     * Upper-case MD5 hex of the string's default-charset bytes through bytesToHex; null input
     * returns null, unlike md5Hex and md5HexUpper.
     */
    public static String md5String(String s) {
        if (s == null)
            return null;

        try {
            java.security.MessageDigest md = java.security.MessageDigest
                    .getInstance("MD5");
            // getBytes without a charset uses the platform default, so the digest of non-ASCII
            // text depends on that charset.
            md.update(s.getBytes());
            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 函数描述：计算字符串的MD5，返回小写十六进制字符串
     * 
     * @param str
     * @return
     */
    public static String md5Hex(String str) {
        // Starts as an empty string, which is also the result if anything below throws, including
        // the NullPointerException from a null str.
        MessageDigest md;
        String results = new String();
        try {
            md = MessageDigest.getInstance("MD5");
            // The digest is always 16 bytes, so the lower-case output is 32 hex characters.
            md.update(str.getBytes());
            byte b[] = md.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                i = b[offset];
                // Adding 256 turns a signed byte into 0 to 255, and values under 16 get a leading
                // zero so each byte is two characters.
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            results = buf.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * 函数描述：计算字符串的MD5，返回大写十六进制字符串；空字符串返回""
     */
    public static String md5HexUpper(final String str) {
        // Null, empty and whitespace-only input return "" without hashing; other input is hashed
        // untrimmed, so "a " and "a" differ.
        String code = "";
        try {
            // The return inside try still yields code, which is "" at that point.
            if (str == null || str.trim().length() == 0) {
                return code;
            }
            // MD5摘要计算
            byte[] bytes = str.getBytes();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(bytes);

            bytes = messageDigest.digest();
            StringBuilder sb = new StringBuilder();

            // Hex编码转换大写
            for (int i = 0; i < bytes.length; i++) {
                int j1 = bytes[i];
                // Masking with 0xF0 before shifting keeps the high nibble in 0 to 15 even for
                // negative bytes, e.g. -1 gives 15 and 15, so "FF".
                int j2 = j1 & 0xf0;
                j2 = j2 >> 4;
                int k1 = j1 & 0xf;
                sb.append("" + HEX_DIGITS[j2] + HEX_DIGITS[k1]);
            }
            code = sb.toString();
        }

        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return code;
    }

    /**
     * True when the pref version is newer than the old one. Both must be four dot-separated
     * numbers: an invalid pref gives false, a valid pref against an invalid old gives true, and
     * for equal strings only a higher prefCode gives true.
     */
    public static boolean isVersionNewer(String prefVersion, int prefCode, String oldVersion, int oldCode) {
        int totalNumber = 4;
        if (TextUtils.isEmpty(prefVersion) || prefCode < 0 || !prefVersion.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
            return false;

        // A negative oldCode or malformed oldVersion counts as no old version, so any valid pref
        // wins.
        if (TextUtils.isEmpty(oldVersion) || oldCode < 0 || !oldVersion.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"))
            return  true;

        // Codes are compared only when the version strings are identical; differing versions
        // ignore the codes entirely.
        if (prefVersion.equals(oldVersion) && prefCode > oldCode) {
            return true;
        }

        String prefVersions[] = prefVersion.split("\\.");
        String oldVersions[]  = oldVersion.split("\\.");

        if (prefVersions != null && prefVersions.length == totalNumber
                && oldVersions != null && oldVersions.length == totalNumber) {
            for (int i=0; i < totalNumber; i++) {
                int prefVer = Integer.parseInt(prefVersions[i]);
                int oldVer  = Integer.parseInt(oldVersions[i]);
                if (prefVer > oldVer) {
                    return true;
                } else if (prefVer < oldVer) {
                    return false;
                }
            }
        }

        // Reached when all four parts are equal, including equal versions whose prefCode is not
        // higher.
        return false;
    }

    /**
     * Writes the lowest size bytes of value into array, most significant first, e.g. value 0x0102
     * with size 4 at offset 0 gives {0, 0, 1, 2}.
     */
    public static void writeLongBigEndian(byte[] array, long value, int offset, int size) {
        for (int i = 0; i < size; i++) {
            // Byte i of the value, counting from the least significant, lands at the end of the
            // range and moves toward offset.
            int index = offset + size - 1 - i;
            array[index] = (byte)(value >>> (i * 8));
        }
    }

    /**
     * Inverse of writeLongBigEndian: reads size bytes starting at offset with the first byte most
     * significant; size 8 round-trips any long.
     */
    public static long readLongBigEndian(byte[] array, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            long b = (long) array[offset + size - 1 - i];
            // Masking with 0xff stops sign extension, so {(byte) 0xFF} with size 1 gives 255
            // rather than -1.
            value |= (b & 0xffL) << (i * 8);
        }
        return value;
    }

    /**
     * Two upper-case hex characters per byte, e.g. {0x0A, (byte) 0xFF} gives "0AFF"; a null array
     * throws.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i=0; i<bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() < 2) {
                hex = "0" + hex;
            }

            sb.append(hex);
        }

        // toUpperCase converts the lower-case output of Integer.toHexString.
        return sb.toString().toUpperCase();
    }

    /**
     * Flips every bit in place and returns the same array, e.g. 0x0F becomes 0xF0; calling it
     * twice restores the original.
     */
    public static byte[] invertBytes(byte[] bytes) {
        for (int i=0; i < bytes.length; i++) {
            bytes[i] = (byte)~bytes[i];
        }

        return bytes;
    }

    /**
     * Calls a public static method by class and method name; getMethod needs the exact declared
     * parameter types and also finds inherited public methods.
     */
    public static Object invokeStaticMethod(String className, String methodName,
                                            Class[] parameterTypes, Object[] args) throws Exception {
        try {
            Class<?> target = Class.forName(className);
            Method method = target.getMethod(methodName, parameterTypes);
            // A null receiver is allowed because the method is static; an exception thrown by the
            // target arrives wrapped in InvocationTargetException.
            return method.invoke(null, args);
        } catch (Exception ex) {
            Logger.warn(LOG_TAG, ex.getMessage());

            // Each failure is logged and then rethrown unchanged, so callers still see the
            // original exception.
            throw ex;
        }
    }

    /**
     * A null argument is a no-op and only IOException is swallowed; runtime exceptions from close
     * still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Linear scan using target.equals, so a null target throws while null entries in objects
     * simply fail to match.
     */
    public static boolean containsObject(Object target, Object[] objects) {
        for (Object object : objects) {
            if (target.equals(object)) {
                return true;
            }
        }

        return  false;
    }

    /**
     * Formats a value using a per-index JSON config read from TrafficResultInfo's index JSON,
     * checking time, then speedBit, then dataType. An unknown index name returns null; a negative
     * value returns the config's "name" text when present.
     */
    public static String formatByIndex(long value, String indexName) {
        JSONObject indexObj = TrafficResultInfo.getInstance().getIndexJson().optJSONObject(indexName);
        if (indexObj == null) {
            Logger.error(LOG_TAG, "The index name(" + indexName + ") not found!");
            return null;
        }
        // If the name text is missing, the error is logged and the negative value continues into
        // normal formatting.
        if (value < 0) {
            String indexDesc = indexObj.optString("name");
            if (!TextUtils.isEmpty(indexDesc))
                return indexDesc;
            Logger.error(LOG_TAG, "Get index name(" + indexName + ") failed!");
        }

        // Config defaults: units 1, precision 1, not time, not speedBit, empty unitsName, dataType
        // "float".
        int units = indexObj.optInt("units", 1);
        int precision = indexObj.optInt("precision", 1);
        boolean time = indexObj.optBoolean("time", false);
        boolean speedbit = indexObj.optBoolean("speedBit", false);
        String unitsName = indexObj.optString("unitsName", "");
        String dataType = indexObj.optString("dataType", "float");

        // Time values go to formatTimeUnit with the second argument true, and speedBit values go
        // to formatRate in byte mode.
        if (time) {
            return formatTimeUnit(value, true);
        } else if (speedbit) {
            return formatRate(value, false, false);
        } else if (dataType.equals("str")) {
            return String.format(Locale.getDefault(), "%d", value);
        } else if (dataType.equals("int")){
            // E.g. value 12345, units 1000, precision 10: 12345 / 1000 * 10 = 123.45 truncates to
            // 123, and integer division by 10 gives 12, printed with unitsName.
            long displayValue = (long)((double)value/units*precision)/precision;
            return String.format(Locale.getDefault(), "%d %s", displayValue, unitsName);
        } else if (dataType.equals("ipv4")) {
            return intToIp((int) value);
        } else {
            // Same example here gives 123 / 10.0 = 12.3, printed with one decimal and unitsName;
            // "ipv4" values above use intToIp, so the low byte is the first octet.
            double displayValue = (long)((double)value/units*precision)/(double)precision;
            return String.format(Locale.getDefault(), "%.1f %s", displayValue, unitsName);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null first argument never calls equals.
     */
    public static boolean objectsEqual(Object object1, Object object2) {
        return object1 == null ? object2 == null : object1.equals(object2);
    }

    /**
     * Order-sensitive combined hash from Arrays.hashCode; a null array gives 0.
     */
    public static int hashAll(Object... objects) {
        return Arrays.hashCode(objects);
    }

    /**
     * Looks the key up in getAll(), returning defaultValue when the key is absent or stored as
     * null.
     */
    public static <T> T getPreferenceValue(SharedPreferences pref, String key, T defaultValue) {
        try {
            Object ret = pref.getAll().get(key);
            if (ret == null) {
                return defaultValue;
            }

            // T is erased, so this cast is not checked here; a stored Integer is returned
            // unchanged even when defaultValue is a Long.
            return (T) ret;
        } catch (ClassCastException e) {
            Logger.errorWithStack(LOG_TAG, e);
        }

        return defaultValue;
    }

    /**
     * Same lookup through Preferences.getAll, with the same default on a missing or null entry.
     */
    public static <T> T getPreferenceValue(Preferences pref, String key, T defaultValue) {
        try {
            Object ret = pref.getAll().get(key);
            if (ret == null) {
                return defaultValue;
            }

            return (T) ret;
        } catch (ClassCastException e) {
            Logger.errorWithStack(LOG_TAG, e);
        }

        return defaultValue;
    }

    /**
     * Writes value with the typed setter matching its boxed type and commits at once; null removes
     * the key. Strings and other types return false without writing, and true reports a supported
     * type, not the commit result.
     */
    public static boolean putPreferenceValue(SharedPreferences pref, String key, Object value) {
        SharedPreferences.Editor editor = pref.edit();
        if (value == null) {
            editor.remove(key).commit();
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value).commit();
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value).commit();
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value).commit();
        } else if (value instanceof Double) {
            // Double is narrowed to float, so e.g. 0.1 is stored as the nearest float value; Short
            // and Byte are widened to int.
            editor.putFloat(key, ((Double) value).floatValue()).commit();
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value).commit();
        } else if (value instanceof Short) {
            editor.putInt(key, (short) value).commit();
        } else if (value instanceof Byte) {
            editor.putInt(key, (byte) value).commit();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same type dispatch for Preferences, but Double stays double and Float is widened to double
     * through putDouble.
     */
    public static boolean putPreferenceValue(Preferences pref, String key, Object value) {
        if (value == null) {
            pref.remove(key);
        } else if (value instanceof Long) {
            pref.putLong(key, (long) value);
        } else if (value instanceof Integer) {
            pref.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            pref.putBoolean(key, (boolean) value);
        } else if (value instanceof Double) {
            // Double keeps full precision here, unlike the SharedPreferences and Bundle variants.
            pref.putDouble(key, (double) value);
        } else if (value instanceof Float) {
            pref.putDouble(key, (float) value);
        } else if (value instanceof Short) {
            pref.putInt(key, (short) value);
        } else if (value instanceof Byte) {
            pref.putInt(key, (byte) value);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same mapping as the SharedPreferences variant; Strings and other types return false and
     * leave the bundle unchanged.
     */
    public static boolean putBundleValue(Bundle bundle, String key, Object value) {
        if (value == null) {
            bundle.remove(key);
        } else if (value instanceof Long) {
            bundle.putLong(key, (long) value);
        } else if (value instanceof Integer) {
            bundle.putInt(key, (int) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (boolean) value);
        } else if (value instanceof Double) {
            // Double is narrowed to float, so reading it back needs getFloat, not getDouble.
            bundle.putFloat(key, ((Double) value).floatValue());
        } else if (value instanceof Float) {
            bundle.putFloat(key, (float) value);
        } else if (value instanceof Short) {
            bundle.putInt(key, (short) value);
        } else if (value instanceof Byte) {
            bundle.putInt(key, (byte) value);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Decodes the stream as UTF-8 and joins lines with no separator, so "a\nb" becomes "ab"; on an
     * error it logs and returns what was read so far, and it closes the stream through the reader.
     */
    public static String readStreamLines(InputStream stream) {
        BufferedReader in = null;
        StringBuilder sb = new StringBuilder();
        try {
            in = new BufferedReader(new InputStreamReader(stream, "utf-8"));
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
        } catch (Exception e) {
            Logger.errorWithStack(LOG_TAG, e);
        } finally {
            closeQuietly(in);
        }

        return sb.toString();
    }

    public static String buildHttpUrl(String host, String path) {
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        // The length checks stop substring from throwing on short hosts.
        if ((host.length() >= 7 && host.substring(0, 7).equals("http://"))
                || (host.length() >= 8 && host.substring(0, 8).equals("https://"))) {
            return String.format("%s%s", host, path);
        } else {
            return String.format("%s%s%s", "http://", host, path);
        }
    }

    /**
     * Reads an application meta-data entry from the manifest; a missing key or missing bundle
     * leaves the result as "".
     */
    public static String getMetaDataString(Context context, String key) {
        String val = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final Bundle bundle = appInfo.metaData;
            if (bundle != null && bundle.containsKey(key)) {
                // toString means integer or boolean meta-data comes back as its text form, e.g.
                // "42".
                val = bundle.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorWithStack(LOG_TAG, e);
        }

        return val;
    }

    /**
     * Null or empty bundle gives "{}"; otherwise each key and value is added through
     * JsonUtils.putValue.
     */
    public static String bundleToJson(Bundle bundle) {
        String ret = "{}";
        if (bundle == null || bundle.isEmpty()) {
            return ret;
        }

        JSONObject json = new JSONObject();
        Set<String> ks = bundle.keySet();
        for (String key : ks) {
            JsonUtils.putValue(json, key, bundle.get(key));
        }

        return json.toString();
    }

    /**
     * Serializes a map to JSON text. Nested Collections and Maps are serialized recursively and
     * parsed back with JsonUtils so they nest as arrays and objects; a null or empty map gives
     * "{}".
     */
    public static String mapToJson(final Map<String, ?> params) {
        String ret = "{}";
        if (params == null || params.isEmpty()) {
            if(Logger.enabled) {
                Logger.error("HttpInterface", "map===null");
            }
            return ret;
        }

        JSONObject jsonObject = new JSONObject();
        Iterator iter = params.entrySet().iterator();

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            final String key = (String)entry.getKey();
            final Object value = entry.getValue();
            // Entries with a null key are skipped.
            if(key == null || !(key instanceof String)) {
                continue;
            }
            // Collections are checked before Maps; any other value is handed to JsonUtils.putValue
            // as is.
            if(value instanceof Collection) {
                JsonUtils.putValue(jsonObject, key, JsonUtils.parseArray(collectionToJson((Collection)value)));
            } else if(value instanceof Map) {
                JsonUtils.putValue(jsonObject, key, JsonUtils.parseObject(mapToJson((Map)value)));
            }else {
                JsonUtils.putValue(jsonObject, key, entry.getValue());
            }
        }
        if(Logger.enabled) {
            Logger.error("HttpInterface", "jsonObject===" + jsonObject.toString());
        }
        return jsonObject.toString();
    }

    /**
     * Serializes a collection to JSON array text, recursing into nested collections and maps; null
     * or empty input gives "[]".
     */
    public static String collectionToJson(final Collection lists) {
        String ret = "[]";
        if (lists == null || lists.isEmpty()) {
            return ret;
        }

        JSONArray jsonArray = new JSONArray();

        Iterator iter = lists.iterator();

        while (iter.hasNext()) {
            final Object listValue = iter.next();
            // Null elements are skipped, so the array can be shorter than the collection.
            if(listValue == null) {
                continue;
            }
            if(listValue instanceof Collection) {
                JsonUtils.appendValue(jsonArray, (Object) JsonUtils.parseArray(collectionToJson((Collection)listValue)));
            } else if(listValue instanceof Map) {
                JsonUtils.appendValue(jsonArray, JsonUtils.parseObject(mapToJson((Map)listValue)));
            } else {
                // Any element that is not a collection or map is added as its toString text,
                // unlike mapToJson which passes such values through unchanged.
                JsonUtils.appendValue(jsonArray, listValue.toString());
            }
        }

        return jsonArray.toString();
    }

    /**
     * Null or empty array gives "[]"; each item is appended in order through
     * JsonUtils.appendValue.
     */
    public static String arrayToJson(final String params[]) {
        String ret = "[]";
        if (params == null || params.length == 0) {
            return ret;
        }

        JSONArray jsonArray = new JSONArray();
        for (String item : params) {
            JsonUtils.appendValue(jsonArray, item);
        }

        return jsonArray.toString();
    }

    /**
     * 函数描述：根据名字获取id
     */
    public static int getResourceIdByType(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 获取应用程序运行状态
     *
     * @param context
     *            上下文环境
     * @return 进程处于后台或未找到进程时 true ;否则 false
     */
    public static boolean isAppInBackground(Context context) {

        // Only the process whose name equals the package name is checked; when none matches, the
        // method returns true.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // Returns true only for importance exactly equal to IMPORTANCE_BACKGROUND; every other
        // level counts as not background.
        for (ActivityManager.RunningAppProcessInfo runningProInfo : procInfos) {
            if (runningProInfo.processName.equals(context.getPackageName())) {
                return runningProInfo.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
            }
        }
        return true;
    }

    public static String formatIpv4Little(long ipv4) {
        return (ipv4 & 0xFF) +
                "." +
                (ipv4 >>> 8 & 0xFF) +
                "." +
                (ipv4 >>> 8 >>> 8 & 0xFF) +
                "." +
                (ipv4 >>> 8 >>> 8 >>> 8 & 0xFF);
    }

    public static String formatIpv4Big(long ipv4) {
        return (ipv4 >>> 8 >>> 8 >>> 8 & 0xFF) +
                "." +
                (ipv4 >>> 8 >>> 8 & 0xFF) +
                "." +
                (ipv4 >>> 8 & 0xFF) +
                "." +
                (ipv4 & 0xFF);
    }

    /**
     * Splits the long into eight big-endian bytes, skips the top two and joins the remaining six
     * as upper-case hex with ':', e.g. 0x0000AABBCCDDEEFF gives "AA:BB:CC:DD:EE:FF".
     */
    public static String formatMacFromLong(long input) {
        byte[] byteAddress = longToMacBytes(input);
        StringBuilder buffer = new StringBuilder();
        if(byteAddress != null && byteAddress.length > 2) {
            // longToMacBytes always returns eight bytes, so the guard above always passes and six
            // pairs are written.
            for (int i=2; i < byteAddress.length; i++) {
                String temp = Integer.toHexString((int) byteAddress[i]&0xFF);
                if(temp.length() == 1) {
                    temp = "0" + temp;
                }

                buffer.append(temp + ":");
            }
        }

        String macString = buffer.toString();
        // Each pair is followed by ':', so the last separator is removed before upper-casing.
        if(macString.endsWith(":")) {
            macString = macString.substring(0, macString.length()-1);
            return macString.toUpperCase();
        }

        return buffer.toString().toUpperCase();
    }

    /**
     * result[0] holds the most significant byte and result[7] the least.
     */
    public static byte[] longToMacBytes(final long mac) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) ((mac >> (64 - (i + 1) * 8)) & 0xFF);
        }
        return result;
    }

    /**
     * Uses the public no-argument constructor; a null class or any failure returns null, and
     * failures are logged when logging is on.
     */
    public static <T> T newInstanceOf(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.errorWithStack(e);
            }
            return null;
        }
    }

    /**
     * Returns null for an empty name or a class that cannot be loaded; the cast to T is unchecked,
     * so a wrong T fails only where the caller uses the result.
     */
    public static <T> T newInstanceByName(String className) {
        if(TextUtils.isEmpty(className)) {
            return null;
        }
        Class cls = null;
        try {
            cls = Class.forName(className);
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.errorWithStack(e);
            }
        }
        // A failed lookup leaves cls null, which newInstanceOf turns into a null result.
        return (T) newInstanceOf(cls);
    }

    /**
     * Sleeps the current thread; an interrupt ends the sleep early without an exception reaching
     * the caller.
     */
    public static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Handler.post always queues the task, so it runs later on the main thread even when called
     * from it.
     */
    public static void postToMain(final Runnable task) {
        MAIN_HANDLER.post(task);
    }

    /**
     * Looks up the current Application through ActivityThread via reflection.
     */
    public static Application findApplication() {
        // First asks ActivityThread for the current application through ReflectionUtil.
        Application app = (Application) ReflectionUtil.callStatic("android.app.ActivityThread", "currentApplication");
        if (app != null) {
            return app;
        }

        // When that yields null, falls back to ActivityThread's static system-context field and
        // returns its application context cast to Application; if both are null, null is returned.
        final Context context = (Context) ReflectionUtil.getStaticField("android.app.ActivityThread", "mSystemContext");
        if (context != null) {
            return (Application) context.getApplicationContext();
        }

        return app;
    }

    /**
     * Returns the instance cached at class load and does not retry, so a failed lookup stays null.
     */
    public static Application getApplication() {
        return APPLICATION;
    }

    /**
     * Null, blank, non-numeric or out-of-range text returns defaultValue; surrounding spaces also
     * fail because parseInt does not trim.
     */
    public static int parseIntOrDefault(final String num, int defaultValue) {
        try {
            return Integer.parseInt(num);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Same fallback rules as parseIntOrDefault, with the long range.
     */
    public static long parseLongOrDefault(final String num, long defaultValue) {
        try {
            return Long.parseLong(num);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Unlike the integer parsers, Double.parseDouble trims whitespace, so " 5 " gives 5.0; it also
     * accepts "NaN" and "Infinity".
     */
    public static double parseDoubleOrDefault(final String num, double defaultValue) {
        try {
            return Double.parseDouble(num);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String ensureHttpsPrefix(final String host) {
        final String https = "https://";
        if (TextUtils.isEmpty(host)) {
            return https;
        }

        final String trimedHost = host.trim();
        if (TextUtils.isEmpty(trimedHost)) {
            return https;
        }

        if (!trimedHost.startsWith("http://") && !trimedHost.startsWith("https://")) {
            return https+trimedHost;
        }

        return trimedHost;
    }

    public static String extractHost(final String host) {
        String url = host;
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        url = url.trim();
        if (TextUtils.isEmpty(url)) {
            return "";
        }

        if (url.matches("https?://.*")) {
            url = url.replaceAll("https?://", "");
        }

        // Applied even without a scheme, so "host/path" also gives "host".
        if (url.contains("/")) {
            url = url.substring(0, url.indexOf("/"));
        }

        return url;
    }


    /**
     * Swaps in place; equal indexes leave the array unchanged and an index out of range throws.
     */
    public static <T> void swapElements(T[] array, int a, int b) {
        T tmp = array[a];
        array[a] = array[b];
        array[b] = tmp;
    }

    /**
     * Returns a new, randomly ordered array and leaves src unchanged; elements that are not
     * JSONObjects are read as null by optJSONObject.
     */
    public static JSONArray shuffleJsonArray(JSONArray src) {
        JSONObject[] toArray = new JSONObject[src.length()];
        ArrayList<JSONObject> dst = new ArrayList<>();
        for (int i=0; i < src.length(); i++) {
            toArray[i] = src.optJSONObject(i);
        }

        int shuffledSize = toArray.length;
        int remainSize = shuffledSize;

        // Fisher-Yates: each pass picks a random slot among the first remainSize and swaps it to
        // the end of that region, so with a uniform nextInt every order is equally likely.
        while (remainSize > 0) {
            int index = RANDOM.nextInt(remainSize);
            swapElements(toArray, index, remainSize-1);
            remainSize--;
        }

        JSONArray result = new JSONArray();
        for (int i=0; i < shuffledSize; i++) {
            result.put(toArray[i]);
        }

        return result;
    }

    /**
     * Return the value to min if it is less than the min,
     * or return the value to max if it is more than the max.
     * @param value
     * @param min
     * @param max
     */
    public static double clamp(double value, double min, double max) {
        // NaN fails both comparisons and is returned unchanged.
        if (value < min) {
            return min;
        }

        if (value > max) {
            return max;
        }

        return value;
    }

    /**
     * Convert an integer to an array of bytes in little-endian byte order.
     */
    public static byte[] intToBytesLittleEndian(int value) {
        byte[] buf = new byte[4];
        // Inverse of bytesToIntLittleEndian, e.g. 0x0100A8C0 gives {0xC0, 0xA8, 0x00, 0x01}, which
        // intToIp reads as 192.168.0.1.
        buf[3] = (byte)((value >>> 24) & 0xFF);
        buf[2] = (byte)((value >>> 16) & 0xFF);
        buf[1] = (byte)((value >>> 8)  & 0xFF);
        buf[0] = (byte)((value)        & 0xFF);
        return buf;
    }

    /**
     * Maps a value onto 0 to 180 degrees on a log-like scale: each doubling from 128 up to 4096
     * adds 30 degrees, e.g. 384 gives (384 - 256) * 30 / 256 + 60 = 75. Zero, negative or NaN
     * gives 0 and anything above 4096 gives 180.
     */
    public static float mapValueToAngle(double value) {
        float realangle = 0;
        if (value > 0 && value <= 128) {
            //(0,30] --> (0, 128]，30度
            realangle = (float)(value * 30 / 128);
        }
        else if (value > 128 && value <= 256) {
            //(0,30] --> (128, 256]，乘以2,30度为区间的继续
            realangle = (float)((value - 128) * 30 / (256 - 128)) + 30;
        }
        else if (value > 256 && value <= 512) {
            //(0,30] --> (256, 512]，乘以2,60度为区间的继续
            realangle = (float)((value - 256) * 30 / (512 - 256)) + 60;
        }
        else if (value > 512 && value <= 1024) {
            //(0,30] --> (512, 1024]，乘以2,90度为区间的继续
            realangle = (float)((value - 512) * 30 / (1024 - 512)) + 90;
        }
        else if (value > 1024 && value <= 2048) {
            //(0,30] --> (1024, 2048]，乘以2,120度为区间的继续
            realangle = (float)((value - 1024) * 30 / (2048 - 1024)) + 120;
        }
        else if (value > 2048 && value <= 4096) {
            //(0,30] --> (2048, 4096]，乘以2,150度为区间的继续
            realangle = (float)((value - 2048) * 30 / (4096 - 2048)) + 150;
        }
        else if (value > 4096) {
            //BEYOND,180度
            realangle = 180;
        }

        return realangle;
    }

    /**
     * Uses the same thresholds as formatRate and formatRateNumber, so formatRateNumber(v, b, s)
     * followed by this suffix gives one reading, e.g. 2,500,000 in bit mode gives "2.50" and "
     * Mbps".
     */
    public static String rateUnitSuffix(long bytesPerSecond, boolean asBits, boolean shortSuffix) {
        if (!asBits) {
            if (bytesPerSecond < THOUSAND) {
                return shortSuffix ? " B" : " B/s";
            } else if (bytesPerSecond < BITS_PER_MEGA) {
                return shortSuffix ? " K" : " KB/s";
            } else if (bytesPerSecond < BITS_PER_GIGA) {
                return shortSuffix ? " M" : " MB/s";
            } else {
                return shortSuffix ? " G" : " GB/s";
            }
        }
        final String shortSuffixB = " b";
        if (bytesPerSecond < THOUSAND) {
            return shortSuffix ? shortSuffixB : " bps";
        } else if (bytesPerSecond < BITS_PER_MEGA) {
            return shortSuffix ? " K" : " Kbps";
        } else if (bytesPerSecond < BITS_PER_GIGA) {
            return shortSuffix ? " M" : " Mbps";
        } else {
            return shortSuffix ? " G" : " Gbps";
        }
    }
}
