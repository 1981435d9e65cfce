package com.calbelix.mobileiq.strategy.inter;

import android.os.Bundle;

/**
 * 仪表盘角度转换处理接口
 */
public interface ISpeedDashboardDegreeStrategy {
    /**
     * 测速值key
     */
    public final static String KEY_SPEED = "key_speed";

    /**
     * 上传或下载的测速仪表盘角度
     *
     * @param isUpload false，下载；true，上传。
     * @param speedValueBundle
     */
    float getDegree(boolean isUpload, Bundle speedValueBundle);

    /**
     * 下载测速的仪表角度
     *
     * @param speedValueBundle
     */
    float getDegree(Bundle speedValueBundle);

}
