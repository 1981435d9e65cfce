/*
 * Builds three display strategies once, when the class first loads. Each one is made by loading a
 * named class through reflection and instantiating it, and falls back to a default implementation
 * class if that fails. The weight strategy's name is the same as its default class, so that one is
 * the default class loaded through reflection.
 */
package com.calbelix.mobileiq.strategy;

import com.calbelix.mobileiq.strategy.inter.ISpeedDashboardDegreeStrategy;
import com.calbelix.mobileiq.strategy.inter.ISpeedFormatStrategy;
import com.calbelix.mobileiq.strategy.inter.ISpeedWeightStrategy;
import com.calbelix.mobileiq.strategy.inter.impl.SpeedDashboardDegreeDefaultStrategy;
import com.calbelix.mobileiq.strategy.inter.impl.SpeedFormatDefaultStrategy;
import com.calbelix.mobileiq.strategy.inter.impl.SpeedWeightDefaultStrategy;
import com.calbelix.util.Logger;

public class StrategyManager {

    private static final String TAG = "StrategyManager";
    private static final String FORMAT_STRATEGY_CLASS_NAME = "com.calbelix.mobileiq.strategy.inter.impl.SpeedFormatStrategy";
    private static final String WEIGHT_STRATEGY_CLASS_NAME = "com.calbelix.mobileiq.strategy.inter.impl.SpeedWeightDefaultStrategy";
    private static final String DASHBOARD_STRATEGY_CLASS_NAME = "com.calbelix.mobileiq.strategy.inter.impl.SpeedDashboardDegreeStrategy";

    /**
     * Each field comes from the named class when it loads and instantiates, otherwise from the
     * default class. It is null if the default also fails. The screens call them by these names,
     * e.g. StrategyManager.SpeedFormatter.formatSpeedValue(rate).
     */
    public static final ISpeedFormatStrategy SpeedFormatter = createStrategy(FORMAT_STRATEGY_CLASS_NAME, SpeedFormatDefaultStrategy.class);
    public static final ISpeedWeightStrategy WeightConfigParser = createStrategy(WEIGHT_STRATEGY_CLASS_NAME, SpeedWeightDefaultStrategy.class);
    public static final ISpeedDashboardDegreeStrategy DegreeCalculator = createStrategy(DASHBOARD_STRATEGY_CLASS_NAME, SpeedDashboardDegreeDefaultStrategy.class);


    /**
     * 按类名加载个性化策略，加载失败时使用默认实现
     */
    private synchronized static <T> T createStrategy(String className, Class<T> defClass) {
        // Any failure in lookup or instantiation, such as an absent class or no public no-arg
        // constructor, goes to the catch and uses the default.
        Class<?> cls;
        T myClassImpl = null;
        try {
            cls = Class.forName(className);
            if (cls == null) {
                myClassImpl = createDefaultStrategy(defClass);
            } else {
                // The cast is unchecked because of erasure. A loaded class of the wrong type is
                // therefore not caught here; the check happens where the result is assigned to the
                // typed field.
                myClassImpl = (T) cls.newInstance();
            }
        } catch (Exception e) {
            // Logs only the simple class name. For example, the format lookup logs "Personalized
            // SpeedFormatStrategy is not exist!".
            Logger.debug(TAG, "Personalized " + className.substring(className.lastIndexOf('.') + 1) + " is not exist!");
            myClassImpl = createDefaultStrategy(defClass);
        }
        return myClassImpl;
    }

    /**
     * Returns null for a null class or a failed instantiation, which leaves the matching public
     * field null.
     */
    private synchronized static <T> T createDefaultStrategy(Class<T> classImpl) {
        if (classImpl == null)
            return null;
        T retObj = null;
        try {
            retObj = classImpl.newInstance();
        } catch (Exception e) {
            com.calbelix.util.Logger.errorWithStack(e);
        }
        return retObj;
    }
}
