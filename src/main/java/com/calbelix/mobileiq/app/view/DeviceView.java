/*
 * Interface for results, agent start, errors and details passed as Bundles, for showing a QR code
 * bitmap, and for supplying LoginInfo.
 */
package com.calbelix.mobileiq.app.view;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.calbelix.mobileiq.bean.LoginInfo;

public interface DeviceView extends BaseView {
  void onResult(int resCode, Bundle bundle);

  void onAgentStarting(Bundle bundle);

  void onError(int errWhat, Bundle bundle);

  void onDetail(Bundle bundle);

  void showQrCode(Bitmap bitmap);

  LoginInfo getDeviceInfo();
}
