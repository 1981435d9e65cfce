package com.zenritor.network.sdk.quality;

import android.content.Context;
import android.os.Process;

import com.zenritor.network.sdk.bean.TestPosition;
import com.zenritor.network.sdk.network.UrlInfo;

/**
 * Speed test of the position: runs UploadDetector, which broadcasts "WifiServiceReceiver" with code
 * "upSpeed" and the filled position when it ends.
 */
public class SpeedDetector extends Detector {
    private final Context context;
    private final UrlInfo nsUrlInfo = new UrlInfo();

    public SpeedDetector(Context context, TestPosition testPosition) {
        super(testPosition);
        this.context = context;
    }

    public UrlInfo getNsUrlInfo() {
        return nsUrlInfo;
    }

    @Override
    public void run() {
        new UploadDetector(context, testPosition, this).setDownload(Process.myUid());
    }
}
