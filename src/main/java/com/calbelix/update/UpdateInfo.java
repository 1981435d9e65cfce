/*
 * Carries the app name, the check and download addresses and the installed version to the update
 * tasks; isValid requires a non-negative version code and a non-empty version name, app name and
 * check address.
 */
package com.calbelix.update;

import android.text.TextUtils;

/**
 * 用于保存当前的升级信息
 */

class UpdateInfo {
    // 应用名称
    String applicationName;
    // 升级检测接口
    String checkAddress;
    // 下载接口地址
    String downloadAddress;
    // 本地版本号
    String versionName;
    // 本地版本序号
    int versionCode;

    boolean isValid() {
        return ((versionCode >= 0) &&
                !TextUtils.isEmpty(versionName) &&
                !TextUtils.isEmpty(applicationName) &&
                !TextUtils.isEmpty(checkAddress));
    }
}
