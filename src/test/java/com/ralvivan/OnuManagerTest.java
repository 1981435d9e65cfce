package com.ralvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvivan.support.onu.bean.BeanOnuWanInstance;
import com.ralvivan.support.onu.bean.OnuConfig;
import com.ralvivan.support.openapi.StOnuInspect;
import com.ralvivan.support.util.SystemProps;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class OnuManagerTest {
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private OnuStandIn onu;

    private final StOnuInspect.OnuStateListener listener = new StOnuInspect.OnuStateListener() {
        @Override public void onInitializing(int percent) { }
        @Override public void onInitSuccess() { events.add("success"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void onInitFailed(StOnuInspect.ONU_ERROR_NUM error) { events.add(error); }
        @Override public void onPPPoEStateChanged(OnuBeans.PppoeStateInfo state) { }
    };

    /** Starts the stand-in and brings the ONU up through OnuManager with a static NIC address. */
    private OnuManager start(String loginPassword) throws Exception {
        return start(loginPassword, true);
    }

    private OnuManager start(String loginPassword, boolean staticAddress) throws Exception {
        onu = new OnuStandIn(OnuStandIn.Vendor.BROADCOM, loginPassword, "1234567890", "secret");
        SystemProps.set("persist.onu.host", "127.0.0.1");
        SystemProps.set("persist.onu.port", String.valueOf(onu.getPort()));
        SystemProps.set("persist.onu.retries", "1");
        OnuManager manager = OnuManager.getInstance();
        manager.setOnuStateListener(listener);
        manager.startUpgrade(Platform.PonMode.ONU2Pin, new OnuConfig(), false, staticAddress);
        waitFor(() -> !events.isEmpty());
        return manager;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @After
    public void tearDown() throws Exception {
        OnuManager.getInstance().shutdown(true);
        onu.close();
    }

    @Test
    public void loginDetectsVendorAndQueriesReadTheOnu() throws Exception {
        OnuManager manager = start("admin");
        assertEquals(List.of("success"), events);
        assertEquals(OnuState.Vendor.BROADCOM, OnuState.getInstance().getVendor());
        assertEquals(OnuState.PonType.GPON, OnuState.getInstance().getPonType());
        assertEquals("00:1A:2B:3C:4D:5E", manager.getEponMac());
        assertEquals("V2.1.0", manager.getModelName());
        assertEquals("V2.1.0", manager.getFirmwareVersion());
        assertEquals(OnuEnums.GponRegState.REG_INIT, manager.getOnuStatus());
        assertEquals(StOnuInspect.PPPoEState.NO_CONNECTION, manager.getPppoeState());
    }

    @Test
    public void wanAndLoidSetThroughTheLibraryAreReportedBack() throws Exception {
        OnuManager manager = start("admin");
        BeanOnuWanInstance wan = new BeanOnuWanInstance();
        wan.setWanType(OnuEnums.WanType.ONU_NET_PPPOE);
        wan.getBusinessTypes().add(OnuEnums.BusinessType.ONU_BUSINESS_INTERNET);
        wan.setVlanMode(OnuEnums.VlanMode.ONU_VLAN_TAG);
        wan.setVlanId(41);
        wan.setUsername("user1");
        wan.setPassword("pw1");
        assertTrue(manager.saveWan(wan));
        wan.setUsername("user2");
        assertTrue(manager.saveWan(wan));

        BeanOnuWanInstance saved = manager.getWanInstance();
        assertEquals("user2", saved.getUsername());
        assertEquals(41, saved.getVlanId());
        assertEquals(OnuEnums.WanState.CONNECTING, manager.getOpticalInfo());

        assertTrue(manager.bindOnu("1234567890", "secret"));
        assertEquals("1234567890", manager.getEponLoid());
        assertTrue(manager.isOnline());
        assertEquals(StOnuInspect.PPPoEState.CONNECTED, manager.getPppoeState());
        assertEquals(OnuEnums.WanState.CONNECTED, manager.getOpticalInfo());
    }

    @Test
    public void refusedLoginReportsFailure() throws Exception {
        start("other");
        assertEquals(List.of(StOnuInspect.ONU_ERROR_NUM.ERROR_DISCONNECT_TELNET), events);
    }

    @Test
    public void stopNetworkEndsTheSessionAndReportsDestroy() throws Exception {
        OnuManager manager = start("admin");
        assertTrue(manager.stopNetwork());
        assertEquals(List.of("success", "destroy"), events);
        assertEquals(OnuState.Vendor.UNKNOWN, OnuState.getInstance().getVendor());
        assertThrows(Exception.class, manager::getEponMac);
    }

    @Test
    public void dynamicAddressWithoutADhcpAnswerFailsTheLanSetup() throws Exception {
        start("admin", false);
        assertEquals(List.of(StOnuInspect.ONU_ERROR_NUM.ERROR_LAN_SETUP_ERROR), events);
    }

    @Test
    public void aListenerThatThrowsDoesNotBlockTheNextRegister() throws Exception {
        OnuManager manager = start("admin");
        OnuConfig config = new OnuConfig();
        config.loid = "1234567890";
        config.account = "secret";
        List<OnuBeans.RegisterProgress> states = new CopyOnWriteArrayList<>();
        assertTrue(manager.startRegister(config, progress -> {
            states.add(progress);
            throw new IllegalStateException("listener failed");
        }));
        waitFor(() -> !states.isEmpty());
        assertEquals(OnuBeans.RegisterState.SUCCESS, states.get(0).getState()); // the listener has thrown once

        FutureTask<Boolean> again = new FutureTask<>(() -> manager.startRegister(config, progress -> { }));
        Thread thread = new Thread(again);
        thread.setDaemon(true); // a blocked register must not keep the run alive
        thread.start();
        assertTrue(again.get(30, TimeUnit.SECONDS));
    }
}
