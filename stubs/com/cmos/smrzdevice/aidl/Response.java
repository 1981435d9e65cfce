package com.cmos.smrzdevice.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The answer of another app's SIM card service (see ISimDriver): success and a message (the serial number on a
 * read). Its parcel layout is not known from the code: a flag, then the message, is assumed.
 */
public class Response implements Parcelable {
    private final boolean mSuccess;
    private final String mMessage;

    public Response(boolean success, String message) {
        mSuccess = success;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSuccess ? 1 : 0);
        dest.writeString(mMessage);
    }

    public static final Creator<Response> CREATOR = new Creator<Response>() {
        @Override
        public Response createFromParcel(Parcel in) {
            return new Response(in.readInt() != 0, in.readString());
        }

        @Override
        public Response[] newArray(int size) {
            return new Response[size];
        }
    };
}
