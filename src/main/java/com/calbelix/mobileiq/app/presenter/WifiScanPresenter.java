package com.calbelix.mobileiq.app.presenter;

import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.calbelix.common.ResourceLoader;
import com.calbelix.mobileiq.app.model.SystemInfoModel;
import com.calbelix.mobileiq.app.contract2.ViewWifi;
import com.calbelix.mobileiq.app.view.RefreshView;
import com.calbelix.mobileiq.constants.BasicInfoKeys;
import com.calbelix.mobileiq.sdk.IManager;

public class WifiScanPresenter extends BasePresenter<RefreshView, SystemInfoModel> implements ViewWifi, BasicInfoKeys {

    private boolean scanning = false;
	private boolean started = false;
	private int scanIntervalMs = 1000;
	private WifiManager wifiManager;

	/**
	 * Each tick requests a scan, reads results through the model, and reschedules itself while
	 * scanning is true.
	 */
	private Runnable scanRunnable = new Runnable() {

		@Override
		public void run() {
            if (scanning) {
                wifiManager.startScan();
                getModel().start();
                getHandler().postDelayed(this, scanIntervalMs);
			}
		}
	};

    /**
     * Instantiates a new Wifi scan presenter.
     *
     * @param view the view
     */
    public WifiScanPresenter(RefreshView view) {
		super(view, new SystemInfoModel());
	}

    @Override
    public void start(WifiManager manager) {
        IManager mgr = IManager.ManagerHolder.requireInstance();
        // When Wi-Fi is off, any loop is stopped and the view refreshed. The started flag
        // prevents posting a second loop, and a null manager starts nothing.
        if(mgr.getSystemManager().isWifiEnabled()) {
            if (!started && manager != null) {
                started = true;
                scanning = true;
                this.wifiManager = manager;
                // Replaces the 1000 ms default on every start.
                scanIntervalMs = ResourceLoader.getInteger("collect_wireless_info_duration");
                getHandler().post(scanRunnable);
            }
        } else {
            stopScan();
            getView().onRefresh();
        }
	}

    @Override
    public boolean isScanning() {
		return scanning;
	}

	/** {@inheritDoc} */
	@Override
	protected void onNotify(int code, Bundle data) {
        getView().onEvent(data);
	}

    private void stopScan(){
        scanning = false;
        started = false;
        getHandler().removeCallbacks(scanRunnable);
		wifiManager = null;
	}

    @Override
    public void onCreate() {
		super.onCreate();
        // Reuses the stored manager, which is null after stopScan, so no loop restarts then.
        // scanning then reflects whether a loop was posted.
        start(wifiManager);
        scanning = started;
	}

    @Override
    public void onPause() {
        super.onPause();
        // Clears started but keeps wifiManager, so onCreate can restart the loop with it.
        scanning = false;
        started = false;
        getHandler().removeCallbacks(scanRunnable);
	}
	
}
