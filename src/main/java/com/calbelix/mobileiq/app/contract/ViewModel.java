/*
 * Model contract with requests for network, system and traffic info, with NetworkInfoKeys members
 * in scope.
 */
package com.calbelix.mobileiq.app.contract;

import com.calbelix.mobileiq.constants.NetworkInfoKeys;

public interface ViewModel extends ModelBase, NetworkInfoKeys {

    public void requestNetworkInfo();

    public void requestSystemInfo();

    void requestTrafficInfo();
}
