package com.calbelix.mobileiq.strategy.inter;

/**
 * 测速格式转换处理接口
 */
public interface ISpeedFormatStrategy {
    /**
     * 格式化速率显示数值
     * @param rateValue
     */
    String formatSpeedValue(long rateValue);
}
