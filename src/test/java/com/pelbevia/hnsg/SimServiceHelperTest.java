package com.pelbevia.hnsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.cmos.smrzdevice.aidl.ISimDriver;
import com.cmos.smrzdevice.aidl.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SimServiceHelperTest {

    @Test
    public void readsTheSerialAndWritesTheCardOnceTheServiceIsBound() {
        List<String> results = bindAndRun(new ISimDriver.Stub() {
            @Override
            public Response readSn() {
                return new Response(true, "898600SN01");
            }

            @Override
            public Response write(String iotParam) {
                return new Response(false, "rejected " + iotParam);
            }
        });
        assertEquals(Arrays.asList("read true 898600SN01", "write false rejected p1"), results);
    }

    @Test
    public void aFailingServiceReportsTheFailure() {
        List<String> results = bindAndRun(new ISimDriver.Stub() {
            @Override
            public Response readSn() throws RemoteException {
                throw new RemoteException("card reader gone");
            }

            @Override
            public Response write(String iotParam) throws RemoteException {
                throw new RemoteException("card reader gone");
            }
        });
        assertEquals("read false 读取sn失败", results.get(0));
        assertEquals(2, results.size());
    }

    /** Binds the SIM service stand-in as the other app's service, then reads the serial and writes "p1". */
    private static List<String> bindAndRun(ISimDriver.Stub service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.cmos.smrz.sim").setPackage("com.asiainfo.cm10085"),
                new ComponentName("com.asiainfo.cm10085", "com.asiainfo.cm10085.SimService"), service);
        List<String> results = new ArrayList<>();
        SimServiceHelper helper = new SimServiceHelper(app, new SimServiceHelper.CallBack() {
            @Override
            public void onSnRead(boolean b, String sn) {
                results.add("read " + b + " " + sn);
            }

            @Override
            public void onSimDataWrite(boolean b, String s) {
                results.add("write " + b + " " + s);
            }
        });
        helper.onCreate();
        helper.readSn();
        helper.writeCard("p1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return results;
    }
}
