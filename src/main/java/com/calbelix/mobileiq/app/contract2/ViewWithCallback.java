/*
 * Adds no methods; combines BaseView with the NetworkInfoKeys constants.
 */
package com.calbelix.mobileiq.app.contract2;

import com.calbelix.mobileiq.constants.NetworkInfoKeys;

public interface ViewWithCallback extends BaseView, NetworkInfoKeys {
}
