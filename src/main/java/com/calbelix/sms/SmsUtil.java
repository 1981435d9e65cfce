package com.calbelix.sms;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.calbelix.util.Logger;

import java.math.BigDecimal;

/**
 * Sends SMS through the default SmsManager, splitting texts longer than 130 characters into
 * numbered parts.
 */
public class SmsUtil {
    private static SmsUtil INSTANCE = new SmsUtil();
    private final String tag = "SMSUtil";

    private String phoneNumber = "10000000000";
    private int messageCount = 10;
    private String smsTag = "SMSTAG";

    public static SmsUtil getInstance() {
        return INSTANCE;
    }

    public class SmsException extends Exception {
        public SmsException(String message) {
            super(message);
        }
    }

    public boolean sendToDefault(String strContent,PendingIntent sentIntent) throws SmsException {
        return sendSms(phoneNumber, strContent, sentIntent);
    }

    public boolean sendSms(String toPhoneNumber, String strContent,PendingIntent sentIntent) throws SmsException {
        // A null number or content throws NullPointerException here, not SmsException.
        if (toPhoneNumber.isEmpty() || strContent.isEmpty()) {
            Logger.info(tag,"dest phone number is empty or sms content is empty!");
            throw new SmsException("dest phone number and sms content both should not be empty!");
        }
        //messagecount add
        if (messageCount > 90) {
            messageCount = 10;
        }
        // Keeps messageCount within 11 to 91, so it always fills two digits in the part header.
        messageCount++;

        SmsManager smsManager = SmsManager.getDefault();
        //send sms
        if (strContent.length() <= 130) {
            // A short text goes as one message with a fixed prefix instead of the counter header.
            strContent="+@500101"+strContent;
            Logger.info(smsTag,"send message is"+strContent);
            smsManager.sendTextMessage(toPhoneNumber, null,strContent, sentIntent, null);
        } else {
            BigDecimal bigDecimalString = new BigDecimal(strContent.length());
            BigDecimal num = new BigDecimal(130);
            // Example: 300 characters gives 300/130 = 2, plus 1, so 3 parts; 260 gives 3, reduced
            // to 2 below.
            int totalCount = Integer.parseInt(bigDecimalString.divideToIntegralValue(num).toString())+1;
            // a length that is a multiple of 130 leaves no extra part over
            if (strContent.length() % 130 == 0) {
                totalCount--;
            }
            Logger.info(smsTag,"the message is "+strContent);
            for (int i = 1; i <= totalCount; i++) {
                String message ;
                if (i == totalCount) {
                    message = strContent.substring(130 * (i - 1), strContent.length());
                } else {
                    message = strContent.substring(130 * (i - 1), 130 * i);
                }
                String allContent = null;
                String strAll = totalCount < 10 ? "0" + totalCount : "" + totalCount;
                String strI = i < 10 ? "0" + i : "" + i;
                // Header example: counter 11, total 3, part 1 gives +@110301; only totals up to 99
                // fit two digits.
                allContent = "+@" + messageCount + strAll + strI + message;
                Logger.info(smsTag,"message is "+allContent);
                smsManager.sendTextMessage(toPhoneNumber, null, allContent, sentIntent, null);
            }
        }
        // True whenever no exception is thrown; delivery results arrive only through sentIntent.
        return true;
    }
}
