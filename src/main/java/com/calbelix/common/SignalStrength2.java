package com.calbelix.common;

import android.util.Log;

/**
 * Holds one snapshot of GSM, CDMA, EVDO and LTE readings. The isGsm flag picks which family
 * getLevel, getAsuLevel and getDbm report from.
 */
public class SignalStrength2 {

    /**
     * The get*Level methods return 0..4, which index LEVEL_NAMES directly. LEVEL_MAX is one past
     * the highest level returned.
     */
    public static final int LEVEL_NONE=0,
            LEVEL_POOR=1,
            LEVEL_MODERATE=2,
            LEVEL_GOOD=3,
            LEVEL_GREAT=4,
            LEVEL_MAX=5;

    /**
     * Integer.MAX_VALUE lies above every range test in getLteLevel (rsrp > -44, snr > 300), so an
     * unset LTE field always counts as out of range there.
     */
    public static final int INVALID_VALUE = Integer.MAX_VALUE;
    private static final String TAG = "SignalStrength";
    private static final boolean DEBUG = false;
    public static final String[] LEVEL_NAMES={"none","poor","moderate","good","great"};

    private boolean valid;
    private int gsmSignalStrength; // GSM signal strength in asu, 99 when unknown
    private int gsmBitErrorRate;   // GSM bit error rate
    private int cdmaDbm;           // This value is the RSSI value
    private int cdmaEcio;          // This value is the Ec/Io
    private int evdoDbm;           // This value is the EVDO RSSI value
    private int evdoEcio;          // This value is the EVDO Ec/Io
    private int evdoSnr;           // EVDO signal to noise ratio, 8 is the highest
    private int lteSignalStrength; // Valid values are (0-63, 99)
    public int lteRsrp;             // The current Reference Signal Receive Power.
    public int lteRsrq;             // The current Reference Signal Receive Quality.
    public int lteRssnr;            // The current reference signal signal-to-noise ratio in dB multiplied by 10.
    public int lteCqi;              // The current Channel Quality Indicator.
    private boolean gsm;             // true for gsm/lte, false for cdma
    
    {
        // Runs before every constructor body, so each constructor starts from these defaults and
        // overrides only what it sets.
        resetDefaults();
    }

    /**
     * The valid flag is not touched here, so it keeps whatever value it had before.
     */
    private void resetDefaults() {
        gsmSignalStrength = 99;
        gsmBitErrorRate = -1;
        cdmaDbm = -1;
        cdmaEcio = -1;
        evdoDbm = -1;
        evdoEcio = -1;
        evdoSnr = -1;
        lteSignalStrength = 99;
        lteRsrp = INVALID_VALUE;
        lteRsrq = INVALID_VALUE;
        lteRssnr = INVALID_VALUE;
        lteCqi = INVALID_VALUE;
        this.gsm = true;
    }

    public SignalStrength2(){
    }

    /**
     * This constructor is used to create SignalStrength with default GSM signal
     * strength.
     *
     * @param gsmFlag
     *            true for gsm; false for cdma
     */
    public SignalStrength2(boolean gsmFlag) {
        // Every other field keeps the defaults from resetDefaults.
        this.gsm = gsmFlag;
    }

    /**
     * This constructor is used to create SignalStrength from the given values.
     *
     * @param gsmSignalStrength
     *            GSM SignalStrength
     * @param gsmBitErrorRate
     *            GSM bit error rate
     * @param cdmaDbm
     *            CDMA RSSI value in dBm
     * @param cdmaEcio
     *            CDMA Ec/Io value in dB*10
     * @param evdoDbm
     *            EVDO RSSI value in dBm
     * @param evdoEcio
     *            EVDO Ec/Io value in dB*10
     * @param evdoSnr
     *            EVDO signal to noise ratio, 8 is the highest
     * @param gsmFlag
     *            True if the phone is GSM
     */
    public SignalStrength2(int gsmSignalStrength, int gsmBitErrorRate,

            int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoEcio, int evdoSnr,
            int lteSignalStrength, int lteRsrp, int lteRsrq, int lteRssnr, int lteCqi,
            boolean gsmFlag) {
        setAllLevels(gsmSignalStrength, gsmBitErrorRate, cdmaDbm, cdmaEcio,
                evdoDbm, evdoEcio, evdoSnr, lteSignalStrength, lteRsrp,
                lteRsrq, lteRssnr, lteCqi, gsmFlag);
    }

    /**
     * This constructor is used to create SignalStrength without LTE values.
     */
    public SignalStrength2(int gsmSignalStrength, int gsmBitErrorRate,
            int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoEcio, int evdoSnr,
            boolean gsmFlag) {
        setLevels(gsmSignalStrength, gsmBitErrorRate, cdmaDbm, cdmaEcio,
                evdoDbm, evdoEcio, evdoSnr, gsmFlag);
    }
    
    /**
     * Fills the LTE fields with their unknown values. With those values getLteLevel returns 0, so
     * an object set this way is never valid.
     */
    public void setLevels(int gsmSignalStrength, int gsmBitErrorRate,
             int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoEcio,
            int evdoSnr,  boolean gsm) {
        setAllLevels(gsmSignalStrength, gsmBitErrorRate, cdmaDbm, cdmaEcio, evdoDbm, evdoEcio, evdoSnr,
                99, INVALID_VALUE, INVALID_VALUE, INVALID_VALUE, INVALID_VALUE,  gsm);
    }

    public void setAllLevels(int gsmSignalStrength, int gsmBitErrorRate,
            int cdmaDbm, int cdmaEcio, int evdoDbm, int evdoEcio,
            int evdoSnr, int lteSignalStrength, int lteRsrp, int lteRsrq,
            int lteRssnr, int lteCqi,  boolean gsm) {

        this.gsmSignalStrength = gsmSignalStrength;
        this.gsmBitErrorRate = gsmBitErrorRate;
        this.cdmaDbm = cdmaDbm;
        this.cdmaEcio = cdmaEcio;
        this.evdoDbm = evdoDbm;
        this.evdoEcio = evdoEcio;
        this.evdoSnr = evdoSnr;
        this.lteSignalStrength = lteSignalStrength;
        this.lteRsrp = lteRsrp;
        this.lteRsrq = lteRsrq;
        this.lteRssnr = lteRssnr;
        this.lteCqi = lteCqi;
        this.gsm = gsm;
        // Valid only when LTE readings give at least one bar; GSM and CDMA values play no part.
        // Level 0 from a real but very weak LTE signal is also marked invalid.
        if (getLteLevel()==0) {
            valid = false;
        } else {
            valid = true;
        }
        log("initialize: " + toString());
    }

    /**
     * Normalizes the raw values into their signed ranges, marking out-of-range values as invalid.
     */
    public void validate(){
        // Expects raw positive magnitudes. A value that is already negative counts as absent, so a
        // second call turns cdmaDbm -85 into -120.
        log("Signal before validate="+this);
        gsmSignalStrength = gsmSignalStrength < 0 ? 99: gsmSignalStrength;
        // Example: 85 becomes -85. Zero or a negative value becomes the -120 floor, which getDbm
        // treats as no reading.
        cdmaDbm      = cdmaDbm > 0 ? -1*cdmaDbm : -120;
        cdmaEcio     = cdmaEcio > 0 ? -1*cdmaEcio : -160;
        evdoDbm      = evdoDbm > 0 ? -1*evdoDbm : -120;
        // Unlike the other fields, 0 is kept (as 0), and any negative input becomes -1.
        evdoEcio     = evdoEcio >= 0 ? -1*evdoEcio : -1;
        evdoSnr      = ((evdoSnr > 0) && (evdoSnr <= 8)) ? evdoSnr : -1;

        lteSignalStrength  = lteSignalStrength < 0 ? 99 : lteSignalStrength;
        // Example: 100 becomes -100 dBm. Anything outside 44..140, including 0, becomes
        // INVALID_VALUE.
        lteRsrp   = (lteRsrp >= 44 && lteRsrp <= 140) ? -1*lteRsrp : INVALID_VALUE;
        lteRsrq   = (lteRsrq >= 3  && lteRsrq <= 20 ) ? -1*lteRsrq : INVALID_VALUE;
        // Kept as dB*10 with its sign, so 45 means 4.5 dB; only the range is checked.
        lteRssnr  = (lteRssnr >= -200 && lteRssnr <= 300) ? lteRssnr : INVALID_VALUE;
        log("Signal after validate="+this);
    }

    /**
     * Sets whether this is for GSM/LTE (true) or CDMA (false).
     */
    public void setGsm(boolean gsmFlag) {
        this.gsm = gsmFlag;
    }

    /**
     * Get GSM signal strength in asu, 99 when unknown
     */
    public int getGsmSignalStrength() {
        return this.gsmSignalStrength;
    }

    /**
     * Get GSM bit error rate
     */
    public int getGsmBitErrorRate() {
        return this.gsmBitErrorRate;
    }

    /**
     * Get the CDMA RSSI value in dBm
     */
    public int getCdmaDbm() {
        return this.cdmaDbm;
    }

    /**
     * Get the CDMA Ec/Io value in dB*10
     */
    public int getCdmaEcio() {
        return this.cdmaEcio;
    }

    /**
     * Get the EVDO RSSI value in dBm
     */
    public int getEvdoDbm() {
        return this.evdoDbm;
    }

    /**
     * Get the EVDO Ec/Io value in dB*10
     */
    public int getEvdoEcio() {
        return this.evdoEcio;
    }

    /**
     * Get the signal to noise ratio. 8 is the highest.
     */
    public int getEvdoSnr() {
        return this.evdoSnr;
    }

    /**
     * Get the LTE signal strength, valid values are (0-63, 99)
     */
    public int getLteSignalStrength() {
        return this.lteSignalStrength;
    }

    /**
     * Get the LTE reference signal receive power
     */
    public int getLteRsrp() {
        return this.lteRsrp;
    }

    public int getLteRsrq() {
        return this.lteRsrq;
    }

    public int getLteRssnr() {
        return this.lteRssnr;
    }

    public int getLteCqi() {
        return this.lteCqi;
    }

    /**
     * Get signal level as an int from 0..4
     */
    public int getLevel() {
        int level;
        if (gsm) {
            level = getLteLevel();
            if (level == 0) {
                level = getGsmLevel();
            }
        } else {
            level = getCdmaLevel();
            int evdoLevel = getEvdoLevel();
            // Takes the EVDO level when it is non-zero and CDMA is either 0 or no lower. This
            // yields the lower of the two non-zero levels. Example: CDMA 3, EVDO 2 gives 2.
            if (evdoLevel != 0
                    && (level == 0 || level >= evdoLevel)) {
                level = evdoLevel;
            }
        }
        log("getLevel=" + level);
        return level;
    }
    /**
     * Get signal level as an asu value
     */
    public int getAsuLevel() {
        int level;
        if (gsm) {
            // LTE counts as present only when it yields at least one bar; otherwise the GSM asu is
            // reported.
            if (getLteLevel() == 0) {
                level = getGsmAsuLevel();
            } else {
                level = getLteAsuLevel();
            }
        } else {
            level = getCdmaAsuLevel();
            int evdoLevel = getEvdoAsuLevel();
            // EVDO asu is never 0, so this reduces to the smaller of the two. Because 99 (unknown)
            // is numerically largest, a known value wins: CDMA 99 with EVDO 4 gives 4.
            if (evdoLevel != 0
                    && (level == 0 || level >= evdoLevel)) {
                level = evdoLevel;
            }
        }
        log("getAsuLevel=" + level);
        return level;
    }
    
    
    /**
     * Get the signal strength as dBm
     */
    public int getDbm() {
        int dBm;

        if (isGsm()) {
            if (getLteLevel() == 0) {
                dBm = getGsmDbm();
            } else {
                // LTE bars can come from lteSignalStrength alone, and in that case this returns
                // INVALID_VALUE.
                dBm = getLteRsrpValue();
            }
            log("getDbm=" + dBm);
        } else {
            // -120 is the floor validate() writes for a missing reading, so it is skipped in
            // favour of the other value.
            int cdmaDbm = getCdmaDbm();
            int evdoDbm = getEvdoDbm();

            // Use CdmaDbm if its value is lower
            if (evdoDbm == -120
                    || (cdmaDbm != -120 && cdmaDbm < evdoDbm)) {
                dBm = cdmaDbm;
            } else {
                dBm = evdoDbm;
            }
        }
        return dBm;
    }
    
    /**
     * Get the signal strength as dBm, ignoring LTE
     */
    public int getNoLteDbm() {
        int dBm;

        if (isGsm()) {
            dBm = getGsmDbm();
            log("getNoLteDbm=" + dBm);
        } else {
            int cdmaDbm = getCdmaDbm();
            int evdoDbm = getEvdoDbm();
            
            // Use CdmaDbm if its value is lower
            if (evdoDbm == -120
                    || (cdmaDbm != -120 && cdmaDbm < evdoDbm)) {
                dBm = cdmaDbm;
            } else {
                dBm = evdoDbm;
            }
        }
        return dBm;
    }

    /**
     * Get the GSM signal strength as dBm
     */
    public int getGsmDbm() {
        int dBm;

        int level = getGsmSignalStrength();
        // 99 means unknown; it is mapped to -1 so that a single check covers both.
        if (level == 99) {
            level = -1;
        }

        if (level == -1) {
            dBm = -1;
        } else {
            // Example: asu 15 gives -113 + 30 = -83 dBm.
            dBm = -113 + 2 * level;
        }
        log("getGsmDbm=" + dBm);
        return dBm;
    }

    /**
     * Get gsm as level 0..4
     */
    public int getGsmLevel() {
        int level;

        // asu of 2 or less is shown as 0 bars;
        // asu = 99 is a special case, where the signal strength is unknown.
        int asu = getGsmSignalStrength();
        // Example: asu 10 gives 3 bars, and asu 3 or 4 gives 1 bar.
        if (asu <= 2 || asu == 99) level = 0;
        else if (asu >= 12) level = 4;
        else if (asu >= 8)  level = 3;
        else if (asu >= 5)  level = 2;
        else level = 1;

        log("getGsmLevel=" + level);
        return level;
    }

    /**
     * Get the GSM signal strength as an asu value
     */
    public int getGsmAsuLevel() {
        int asu = getGsmSignalStrength();

        log("getGsmAsuLevel=" + asu);
        return asu;
    }

    /**
     * Get cdma as level 0..4
     */
    public int getCdmaLevel() {
        final int cdmaDbm = getCdmaDbm();
        final int cdmaEcio = getCdmaEcio();
        int levelDbm;
        int levelEcio;

        if (cdmaDbm >= -75) levelDbm = 4;
        else if (cdmaDbm >= -85) levelDbm = 3;
        else if (cdmaDbm >= -95) levelDbm = 2;
        else if (cdmaDbm >= -100) levelDbm = 1;
        else levelDbm = 0;

        // Ec/Io are in dB*10
        if (cdmaEcio >= -90) levelEcio = 4;
        else if (cdmaEcio >= -110) levelEcio = 3;
        else if (cdmaEcio >= -130) levelEcio = 2;
        else if (cdmaEcio >= -150) levelEcio = 1;
        else levelEcio = 0;

        // Bars are the weaker of the two measures. Example: -80 dBm (3) with Ec/Io -120 (2) gives
        // 2.
        int level = (levelDbm < levelEcio) ? levelDbm : levelEcio;
        log("getCdmaLevel=" + level);
        return level;
    }

    /**
     * Get Cdma as an asu value (1, 2, 4, 8, 16 or 99)
     */
    public int getCdmaAsuLevel() {
        final int cdmaDbm = getCdmaDbm();
        final int cdmaEcio = getCdmaEcio();
        int levelDbm;
        int levelEcio;

        if (cdmaDbm >= -75) levelDbm = 16;
        else if (cdmaDbm >= -82) levelDbm = 8;
        else if (cdmaDbm >= -90) levelDbm = 4;
        else if (cdmaDbm >= -95) levelDbm = 2;
        else if (cdmaDbm >= -100) levelDbm = 1;
        else levelDbm = 99;

        // Ec/Io are in dB*10
        if (cdmaEcio >= -90) levelEcio = 16;
        else if (cdmaEcio >= -100) levelEcio = 8;
        else if (cdmaEcio >= -115) levelEcio = 4;
        else if (cdmaEcio >= -130) levelEcio = 2;
        else if (cdmaEcio >= -150) levelEcio = 1;
        else levelEcio = 99;

        // Smaller of the two, with 99 meaning none. One known value wins over 99, and both unknown
        // give 99.
        int level = (levelDbm < levelEcio) ? levelDbm : levelEcio;
        log("getCdmaAsuLevel=" + level);
        return level;
    }

    /**
     * Get Evdo as level 0..4
     */
    public int getEvdoLevel() {
        int evdoDbm = getEvdoDbm();
        int evdoSnr = getEvdoSnr();
        int levelEvdoDbm;
        int levelEvdoSnr;

        if (evdoDbm >= -65) levelEvdoDbm = 4;
        else if (evdoDbm >= -75) levelEvdoDbm = 3;
        else if (evdoDbm >= -90) levelEvdoDbm = 2;
        else if (evdoDbm >= -105) levelEvdoDbm = 1;
        else levelEvdoDbm = 0;

        // The -1 that validate() writes for an invalid SNR gives 0 bars here, so the minimum below
        // is also 0.
        if (evdoSnr >= 7) levelEvdoSnr = 4;
        else if (evdoSnr >= 5) levelEvdoSnr = 3;
        else if (evdoSnr >= 3) levelEvdoSnr = 2;
        else if (evdoSnr >= 1) levelEvdoSnr = 1;
        else levelEvdoSnr = 0;

        // Bars are the weaker of RSSI and SNR.
        int level = (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
        log("getEvdoLevel=" + level);
        return level;
    }

    /**
     * Get Evdo as an asu value (1, 2, 4, 8, 16 or 99)
     */
    public int getEvdoAsuLevel() {
        int evdoDbm = getEvdoDbm();
        int evdoSnr = getEvdoSnr();
        int levelEvdoDbm;
        int levelEvdoSnr;

        if (evdoDbm >= -65) levelEvdoDbm = 16;
        else if (evdoDbm >= -75) levelEvdoDbm = 8;
        else if (evdoDbm >= -85) levelEvdoDbm = 4;
        else if (evdoDbm >= -95) levelEvdoDbm = 2;
        else if (evdoDbm >= -105) levelEvdoDbm = 1;
        else levelEvdoDbm = 99;

        if (evdoSnr >= 7) levelEvdoSnr = 16;
        else if (evdoSnr >= 6) levelEvdoSnr = 8;
        else if (evdoSnr >= 5) levelEvdoSnr = 4;
        else if (evdoSnr >= 3) levelEvdoSnr = 2;
        else if (evdoSnr >= 1) levelEvdoSnr = 1;
        else levelEvdoSnr = 99;

        int level = (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
        log("getEvdoAsuLevel=" + level);
        return level;
    }

    /**
     * Get LTE RSRP as dBm
     */
    public int getLteRsrpValue() {
        return this.lteRsrp;
    }

    /**
     * Get LTE as level 0..4
     */
    public int getLteLevel() {
        int rssiIconLevel = LEVEL_NONE, rsrpIconLevel, snrIconLevel;

        final int rsrp = lteRsrp;
        // Expects negative dBm as left by validate(). A raw positive magnitude or INVALID_VALUE is
        // above -44 and so counts as out of range (-1).
        if (rsrp > -44) rsrpIconLevel = -1;
        else if (rsrp >=  -85)  rsrpIconLevel = LEVEL_GREAT;//4
        else if (rsrp >=  -95)  rsrpIconLevel = LEVEL_GOOD;//3
        else if (rsrp >= -105)  rsrpIconLevel = LEVEL_MODERATE;//2
        else if (rsrp >= -115)  rsrpIconLevel = LEVEL_POOR;//1
        else if (rsrp >= -140)  rsrpIconLevel = LEVEL_NONE;//0
        else rsrpIconLevel = -1;

        /*
         * Values are -200 to +300 (SNR*10dB): RS_SNR >= 13.0 dB =4 bars,
         * 4.5 dB <= RS_SNR < 13.0 dB =3 bars, 1.0 dB <= RS_SNR < 4.5 dB =2 bars,
         * -3.0 dB <= RS_SNR < 1.0 dB =1 bar, below that 0 bars
         */
        final int snr = lteRssnr;
        // INVALID_VALUE is above 300, so an unset SNR is out of range (-1).
        if (snr > 300) snrIconLevel = -1;
        else if (snr >= 130)    snrIconLevel = LEVEL_GREAT;//4
        else if (snr >=  45)    snrIconLevel = LEVEL_GOOD;//3
        else if (snr >=  10)    snrIconLevel = LEVEL_MODERATE;//2
        else if (snr >= -30)    snrIconLevel = LEVEL_POOR;//1
        else if (snr >= -200)   snrIconLevel = LEVEL_NONE;//0
        else snrIconLevel = -1;

        log("getLTELevel - rsrp:" + lteRsrp + " snr:" + lteRssnr + " rsrpIconLevel:"
                + rsrpIconLevel + " snrIconLevel:" + snrIconLevel);

        /* Choose a measurement type to use */
        if (snrIconLevel != -1 && rsrpIconLevel != -1) {
            /*
             * The number of bars displayed shall be the smaller of the bars
             * associated with LTE RSRP and the bars associated with the LTE
             * RS_SNR
             */
            return (rsrpIconLevel < snrIconLevel ? rsrpIconLevel : snrIconLevel);
        }

        // Only one measure is in range, so it alone decides.
        if (snrIconLevel != -1) return snrIconLevel;
        if (rsrpIconLevel != -1) return rsrpIconLevel;

        /* Valid values are (0-63, 99) */
        if (lteSignalStrength <= 63) {
            // Reached only when neither RSRP nor SNR is usable. An lteSignalStrength of 99 skips
            // this block and leaves level 0.
            final int rssi = lteSignalStrength;
            if (rssi >= 12) {
                rssiIconLevel = LEVEL_GREAT;
            } else if (rssi >= 8) {
                rssiIconLevel = LEVEL_GOOD;
            } else if (rssi >= 5) {
                rssiIconLevel = LEVEL_MODERATE;
            } else if (rssi >= 0) {
                rssiIconLevel = LEVEL_POOR;
            } else {
                rssiIconLevel = LEVEL_NONE;
            }
        }
        log("getLTELevel - rssi:" + lteSignalStrength + " rssiIconLevel:"
                + rssiIconLevel);

        // When no LTE measure is usable this is LEVEL_NONE, which callers read as "no LTE".
        return rssiIconLevel;
    }

    /**
     * Get the LTE as an asu value, 255 when RSRP is unknown
     */
    public int getLteAsuLevel() {
        int lteAsuLevel;
        int lteDbm = getLteRsrpValue();
        // Example: RSRP -100 dBm gives asu 40. The valid range -140..-44 maps to 0..96.
        lteAsuLevel = (lteDbm == INVALID_VALUE ? 255 : lteDbm+140);
        log("Lte Asu level: "+lteAsuLevel);
        return lteAsuLevel;
    }

    /**
     * @return true if this is for GSM
     */
    public boolean isGsm() {
        return this.gsm;
    }

    public boolean isValid() {
        return this.valid;
    }

    @Override
    public int hashCode() {
        int primeNum = 31;
        // Every field carries the same weight, so swapping two field values leaves the hash
        // unchanged. INVALID_VALUE fields overflow and wrap silently.
        return (gsmSignalStrength * primeNum) + (gsmBitErrorRate * primeNum)
                + (cdmaDbm * primeNum) + (cdmaEcio * primeNum)
                + (evdoDbm * primeNum) + (evdoEcio * primeNum)
                + (evdoSnr * primeNum) + (lteSignalStrength * primeNum)
                + (lteRsrp * primeNum) + (lteRsrq * primeNum)
                + (lteRssnr * primeNum) + (lteCqi * primeNum)
                + (gsm ? 1 : 0);
    }

    @Override
    public String toString() {
        // Splitting on spaces gives index 0 = "SignalStrength:", indices 1..12 = the values in
        // field order, and index 13 = the kind, for 14 tokens in all.
        StringBuilder builder = new StringBuilder("SignalStrength: ");
        builder.append(gsmSignalStrength).append(" ");
        builder.append(gsmBitErrorRate).append(" ");
        builder.append(cdmaDbm).append(" ");
        builder.append(cdmaEcio).append(" ");
        builder.append(evdoDbm).append(" ");
        builder.append(evdoEcio).append(" ");
        builder.append(evdoSnr).append(" ");
        builder.append(lteSignalStrength).append(" ");
        builder.append(lteRsrp).append(" ");
        builder.append(lteRsrq).append(" ");
        builder.append(lteRssnr).append(" ");
        builder.append(lteCqi).append(" ");
        builder.append(gsm ? "gsm|lte" : "cdma");
        return builder.toString();
    }

    public boolean fromString(String signalStrength,boolean gsmFlag){
        if(signalStrength==null) return false;
        log("fromString :"+signalStrength);
        String splits[]=signalStrength.split(" ");
        log("fromString parts length:"+splits.length);
        // 8 tokens hold the label and the seven non-LTE values, the least that can be parsed.
        if(splits!=null && splits.length>=8) {
            // Index 0 is skipped as the label. With 14 or more tokens, LTE values come from
            // indices 8..12. With 8..13 tokens only indices 1..7 are read, and LTE fields get
            // their unknown values.
            if(splits.length >= 14){
                try{
                    setAllLevels(
                            Integer.parseInt(splits[1]), //gsmSignalStrength
                            Integer.parseInt(splits[2]), //gsmBitErrorRate
                            Integer.parseInt(splits[3]), //cdmaDbm
                            Integer.parseInt(splits[4]), //cdmaEcio
                            Integer.parseInt(splits[5]), //evdoDbm
                            Integer.parseInt(splits[6]), //evdoEcio
                            Integer.parseInt(splits[7]), //evdoSnr
                            Integer.parseInt(splits[8]), //lteSignalStrength
                            Integer.parseInt(splits[9]), //lteRsrp
                            Integer.parseInt(splits[10]), //lteRsrq
                            Integer.parseInt(splits[11]), //lteRssnr
                            Integer.parseInt(splits[12]), //lteCqi
                            gsmFlag);
                }catch(NumberFormatException ne){
                    // Fields return to their defaults, the object is marked invalid and false is
                    // returned.
                    ne.printStackTrace();   
                    this.resetDefaults();
                    this.gsm = gsmFlag;
                    valid = false;
                    return false;
                }
            }else if(splits.length >= 8){
                try{
                setLevels(
                        Integer.parseInt(splits[1]), //gsmSignalStrength
                        Integer.parseInt(splits[2]), //gsmBitErrorRate
                        Integer.parseInt(splits[3]), //cdmaDbm
                        Integer.parseInt(splits[4]), //cdmaEcio
                        Integer.parseInt(splits[5]), //evdoDbm
                        Integer.parseInt(splits[6]), //evdoEcio
                        Integer.parseInt(splits[7]), //evdoSnr
                        gsmFlag);
                }catch(NumberFormatException ne){
                    ne.printStackTrace();   
                    this.resetDefaults();
                    this.gsm = gsmFlag;
                    valid = false;
                    return false;
                }
            }
            return true;
        }else{
            return false;
        }
        
    }
    
    /**
     * Callers build the message string before this call even when DEBUG is false.
     */
    private static void log(String msg){
        if(DEBUG) Log.d(TAG, msg);
    }
}
