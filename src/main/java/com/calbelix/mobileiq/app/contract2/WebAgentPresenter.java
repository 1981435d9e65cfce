/*
 * Extends ViewWithResult with server URL and user info setters, a URL getter, reload and onFinish.
 */
package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.bean.LoginInfo;

public interface WebAgentPresenter extends ViewWithResult {
    void onFinish(ResultCallback callback);
    void setUserInfo(LoginInfo userInfo);
    void setServerUrl(String serverUrl);
    void reload();

    String getServerUrl();
}
