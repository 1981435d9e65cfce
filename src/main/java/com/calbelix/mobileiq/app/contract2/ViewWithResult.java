/*
 * Contract for refresh, cancel, and onResult taking a login type with its LoginInfo.
 */
package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.bean.LoginInfo;

public interface ViewWithResult extends BaseView {
    void refresh();
    void cancel();
    void onResult(int loginType, LoginInfo deviceInfo);
}
