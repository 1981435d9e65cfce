package com.zenritor.network.sdk.bean;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * One measured position of a network design: Wi-Fi signal and interference from RouterDetector, loss and
 * delay from PingDetector, upload speed from UploadDetector, each value with its judge from ScoreJudge.
 */
@Setter
public class TestPosition implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Percent of pings lost. */
    @Getter
    private float packageLoss;
    private String plJudge;
    /** Fastest round trip in ms; -1 when no ping came back. */
    @Getter
    private float pingDelay;
    private String pdJudge;
    private String mac;
    private String accessPoint;
    /** Signal level in dBm. */
    @Getter
    private int fieldStrength;
    private String fsJudge;
    private String bandwidth;
    private String frequency;
    private String channel;
    @Getter
    private int adjacentChannelInterference;
    private String ciJudge;
    /** Mean upload speed, as UploadDetector stores it. */
    private float downloadUpload;
    private float maxUploadSpeed;
    private String uploadSpeedUrl;
}
