/*
 * Adds no methods; it only joins BaseView with the NetworkInfoKeys constants.
 */
package com.calbelix.mobileiq.app.view;

import com.calbelix.mobileiq.constants.NetworkInfoKeys;

public interface ScanView extends BaseView, NetworkInfoKeys {
}
