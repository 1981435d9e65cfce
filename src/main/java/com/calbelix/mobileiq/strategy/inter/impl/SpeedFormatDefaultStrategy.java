/*
 * Formats a rate by passing it to CommonUtils2.formatRateNumber with the fixed flags true and
 * false.
 */
package com.calbelix.mobileiq.strategy.inter.impl;

import com.calbelix.mobileiq.strategy.inter.ISpeedFormatStrategy;
import com.calbelix.util.CommonUtils2;

/**
 * 测速格式转换默认处理实现
 */
public class SpeedFormatDefaultStrategy implements ISpeedFormatStrategy {

    @Override
    public String formatSpeedValue(long rateValue) {
        return CommonUtils2.formatRateNumber(rateValue, true, false);
    }
}
