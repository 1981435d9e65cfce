package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcel;

import com.ralvivan.support.openapi.onu.ONUHelper;
import com.ralvivan.support.openapi.onu.OnuConst;
import com.ralvivan.support.openapi.onu.bean.Wan;
import com.ralvivan.support.util.SystemProps;
import com.ralvivan.support.util.WifiConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnuPartsTest {

    @Test
    public void wanSurvivesAParcelAndItsCopyTakesTheSettings() {
        Wan wan = new Wan();
        wan.id = 7;
        wan.name = "INTERNET_R_VID_41";
        wan.serviceModel = Wan.ServiceModel.INTERNET;
        wan.netModel = Wan.NetModel.PPPOE;
        wan.vlanID = 41;
        wan.pppoe.user = "user1";
        wan.pppoe.password = "pw1";
        Parcel parcel = Parcel.obtain();
        wan.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Wan back = Wan.CREATOR.createFromParcel(parcel);
        assertEquals(7, back.id);
        assertEquals("INTERNET_R_VID_41", back.name);
        assertEquals(Wan.NetModel.PPPOE, back.netModel);
        assertEquals("pw1", back.pppoe.password);

        Wan other = new Wan();
        other.name = "mine";
        other.copy(back);
        assertEquals("mine", other.name);
        assertEquals(41, other.vlanID);
        assertEquals("user1", other.pppoe.user);
        assertEquals(back, other);
    }

    @Test
    public void staticNicSettingsReachTheCardPropertiesAndBadAddressesAreRefused() throws Exception {
        assertEquals(NetConfigurator.Result.Success,
                NetConfigurator.configure("10.0.0.2", "255.255.255.0", "10.0.0.1", "10.0.0.53", ""));
        assertEquals("10.0.0.2", SystemProps.get("net.nc.ip"));
        assertEquals("10.0.0.53", SystemProps.get("net.nc.dns1"));
        assertEquals(NetConfigurator.Result.Error_ParameterCheck_InvalidIp,
                NetConfigurator.configure("10.0.0.256", "255.255.255.0", "10.0.0.1", null, null));
        assertFalse(NetConfigurator.setAddress("10.0.0"));
        assertEquals("10.0.0.2", SystemProps.get("net.nc.ip"));
    }

    @Test
    public void wifiConnectorComparesTheBareSsid() {
        Context context = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"BoxAP\"");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).addNetwork(ShadowNetwork.newInstance(1),
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("BoxAP", WifiConnector.getCurrentSsid(context));
        assertTrue(WifiConnector.isConnectedTo(context, "BoxAP"));
        assertFalse(WifiConnector.isConnectedTo(context, "boxap"));
    }

    @Test
    public void boxWithoutItsLinkPowersButReportsTheTelnetFailure() {
        ONUHelper helper = ONUHelper.getInstance(RuntimeEnvironment.getApplication(), ONUHelper.Platform.Box113, "00:11:22:33:44:55");
        List<Exception> errors = new ArrayList<>();
        helper.setONUStateListener(errors::add);
        assertTrue(helper.powerOn());
        assertFalse(helper.createChannel());
        assertEquals(OnuConst.ErrorNO.FAIL_TELNET, helper.init(OnuConst.PonType.GPON));
        assertEquals(1, errors.size());
        assertTrue(helper.destroy());
        assertFalse(helper.isPowerOn());
        helper.destroyChannel();
    }
}
