/*
 * Turns a speed read from a Bundle into a gauge angle. The long under KEY_SPEED is divided by
 * 1,000,000, and the result is passed through a piecewise-linear table that runs from about −30
 * degrees and caps at 215. The one-argument form picks between two tables based on the session
 * check. The two-argument form picks an upload or a download table. A null bundle, or a speed of
 * zero or less, gives 0.
 */
package com.calbelix.mobileiq.strategy.inter.impl;

import android.os.Bundle;

import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.strategy.inter.ISpeedDashboardDegreeStrategy;

public class SpeedDashboardDegreeDefaultStrategy implements ISpeedDashboardDegreeStrategy {

    @Override
    public float getDegree(Bundle speedValueBundle) {
        if (speedValueBundle == null) return 0f;
        // Bundle.getLong gives 0 for a missing key, so the angle is 0. For example, 25,000,000
        // becomes 25.0.
        return getToDegree(1.0 * speedValueBundle.getLong(KEY_SPEED) / 1000000);
    }

    @Override
    public float getDegree(boolean isUpload, Bundle speedValueBundle) {
        if (speedValueBundle == null) return 0f;
        return getToDegree(isUpload, 1.0 * speedValueBundle.getLong(KEY_SPEED) / 1000000);
    }

    /**
     * 根据平台和测速值(Mbps)返回给控件提供的真实角度值
     */
    private float getToDegree(double speed) {
        // A speed of exactly 0 returns 0, while any small positive speed starts near −30.
        float retDegree = 0;
        if (speed > 0) {
            // With a session, the wide table applies. The segments meet: 20 gives 0, 50 gives 30,
            // 100 gives 60, 1000 gives 180 and 2000 gives 210. Anything above 2000 jumps to 215.
            if (IManager.ManagerHolder.requireInstance().checkSession()) {
                if (speed > 0 && speed <= 20) {
                    retDegree = (float) (1.5 * speed - 30);//1~20
                } else if (speed > 20 && speed <= 50) {
                    retDegree = (float) (1 * (speed - 20));//20~50
                } else if (speed > 50 && speed <= 100) {
                    retDegree = (float) (0.6 * (speed - 50) + 30);//50~100
                } else if (speed > 100 && speed <= 200) {
                    retDegree = (float) (0.3 * (speed - 100) + 60);//100~200
                } else if (speed > 200 && speed <= 300) {
                    retDegree = (float) (0.3 * (speed - 200) + 90);//200~300
                } else if (speed > 300 && speed <= 500) {
                    retDegree = (float) (0.15 * (speed - 300) + 120);//300~500
                } else if (speed > 500 && speed <= 1000) {
                    retDegree = (float) (0.06 * (speed - 500) + 150);//500~1000
                } else if (speed > 1000 && speed <= 2000) {
                    retDegree = (float) (0.03 * (speed - 1000) + 180);//1000~2000
                } else {
                    retDegree = 215;
                }
            } else {
                // Without a session, the narrow table applies: 1 gives 0, 3 gives 60, 10 gives
                // 120, 40 gives 180 and 80 gives 210. Above 80 the angle is 215.
                if (speed > 0 && speed <= 1) {
                    retDegree = (float) (30 * speed - 30);//0-1
                } else if (speed > 1 && speed <= 3) {
                    retDegree = (float) (30 * (speed - 1));//1~3
                } else if (speed > 3 && speed <= 5) {
                    retDegree = (float) (15 * (speed - 3) + 60);//3~5
                } else if (speed > 5 && speed <= 10) {
                    retDegree = (float) (6 * (speed - 5) + 90);//5~10
                } else if (speed > 10 && speed <= 20) {
                    retDegree = (float) (3 * (speed - 10) + 120);//10~20
                } else if (speed > 20 && speed <= 40) {
                    retDegree = (float) (1.5 * (speed - 20) + 150);//20~40
                } else if (speed > 40 && speed <= 80) {
                    retDegree = (float) (0.75 * (speed - 40) + 180);//40-80
                } else {
                    retDegree = 215;
                }
            }
        }
        return retDegree;
    }

    private float getToDegree(boolean isUp, double speed) {
        float retDegree = 0;
        if (speed > 0) {
            // The upload table is the same as the session table in the one-argument form.
            if (isUp) {//上传与下载分别用两套
                if (speed > 0 && speed <= 20) {
                    retDegree = (float) (1.5 * speed - 30);//1~20
                } else if (speed > 20 && speed <= 50) {
                    retDegree = (float) (1 * (speed - 20));//20~50
                } else if (speed > 50 && speed <= 100) {
                    retDegree = (float) (0.6 * (speed - 50) + 30);//50~100
                } else if (speed > 100 && speed <= 200) {
                    retDegree = (float) (0.3 * (speed - 100) + 60);//100~200
                } else if (speed > 200 && speed <= 300) {
                    retDegree = (float) (0.3 * (speed - 200) + 90);//200~300
                } else if (speed > 300 && speed <= 500) {
                    retDegree = (float) (0.15 * (speed - 300) + 120);//300~500
                } else if (speed > 500 && speed <= 1000) {
                    retDegree = (float) (0.06 * (speed - 500) + 150);//500~1000
                } else if (speed > 1000 && speed <= 2000) {
                    retDegree = (float) (0.03 * (speed - 1000) + 180);//1000~2000
                } else {
                    retDegree = 215;
                }
            } else {
                // The download table: 10 gives 0, 20 gives 30, 100 gives 90, 300 gives 150 and 500
                // gives 210. Above 500 the angle is 215; for example, 600 gives 215.
                if (speed > 0 && speed <= 10) {
                    retDegree = (float) (3 * speed - 30);//1~10
                } else if (speed > 10 && speed <= 20) {
                    retDegree = (float) (3 * (speed - 10));//10~20
                } else if (speed > 20 && speed <= 50) {
                    retDegree = (float) (1 * (speed - 20) + 30);//20~50
                } else if (speed > 50 && speed <= 100) {
                    retDegree = (float) (0.6 * (speed - 50) + 60);//50~100
                } else if (speed > 100 && speed <= 200) {
                    retDegree = (float) (0.3 * (speed - 100) + 90);//100~200
                } else if (speed > 200 && speed <= 300) {
                    retDegree = (float) (0.3 * (speed - 200) + 120);//200~300
                } else if (speed > 300 && speed <= 400) {
                    retDegree = (float) (0.3 * (speed - 300) + 150);//300~400
                } else if (speed > 400 && speed <= 500) {
                    retDegree = (float) (0.3 * (speed - 400) + 180);//400~500
                } else {
                    retDegree = 215;
                }
            }
        }
        return retDegree;
    }
}
