/*
 * Turns Wi-Fi ScanResult entries into read-only ListView rows, one per result. Each row shows the
 * SSID, a channel derived from the frequency, the frequency, RSSI, the capability string and a
 * signal icon with an optional lock. setScanResults replaces the adapter's own list and getCount
 * reports its size. getView inflates a row, or reuses one through a ViewHolder kept in the view
 * tag, then fills it from the result at that position, using SystemManager for security type and
 * signal level.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.R;
import com.calbelix.mobileiq.resource.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 로컬 Wifi AP정보
 */
public class WirelessSignalAdapter extends BaseAdapter {

    private final String TAG = "Mobileiq:AccessPointAdapter";
    private LayoutInflater inflater;

    /**
     * The adapter owns this list and setScanResults copies references into it, so later changes to
     * the caller's list do not affect the rows.
     */
    private List<ScanResult> scanResults = new ArrayList<ScanResult>();
    private static final int[] STATE_ENCRYPTED_SET = { R.attr.state_encrypted };
    private static final int[] EMPTY_STATE_SET = {};



    public WirelessSignalAdapter(Context context) {
        inflater = LayoutInflater.from(context);

    }


    /**
     * Replaces the whole content rather than appending; a null argument throws
     * NullPointerException from addAll after the old entries are already cleared.
     * notifyDataSetChanged is not called here, so the caller must call it for the list to redraw.
     */
    public void setScanResults(List<ScanResult> scanResults) {

        if (this.scanResults != null) {
            this.scanResults.clear();
        }
        this.scanResults.addAll(scanResults);
    }

    @Override
    public int getCount() {
        if (scanResults == null) {
            return 0;
        }
        return scanResults.size();
    }

    @Override
    public Object getItem(int index) {

        return null;
    }

    @Override
    public long getItemId(int pos) {

        return 0;
    }

    @Override
    public boolean areAllItemsEnabled() {

        return false;
    }

    /**
     * Returning false here and from areAllItemsEnabled makes every row non-clickable and
     * non-selectable.
     */
    @Override
    public boolean isEnabled(int pos) {

        return false;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
    	// The instanceof check keeps a recycled view with some other tag from being cast; such a
    	// view is discarded and a fresh row is inflated.
    	if (view != null && (view.getTag() instanceof ViewHolder)) {
            holder = (ViewHolder) view.getTag();
        } else {
        	view = inflater.inflate(R.layout.wireless_signal_list_item, null);
            holder = new ViewHolder();
            holder.ssidAndBssid = (TextView) view.findViewById(R.id.item_ssidAndBssid);
            holder.channel = (TextView) view.findViewById(R.id.channel);
            holder.frequency = (TextView) view.findViewById(R.id.frequency);
            holder.signalImage = (ImageView) view.findViewById(R.id.SignalImage);
            holder.signalLock = (ImageView) view.findViewById(R.id.SignalLock);
            holder.secure = (TextView) view.findViewById(R.id.secure);
            holder.rssi = (TextView) view.findViewById(R.id.rssi);


            view.setTag(holder);
        }

        if (scanResults == null) {
            return view;
        }

        ScanResult info = null;
        // A position past the end leaves info null, so the row is returned with whatever text a
        // recycled view already held.
        if (position < scanResults.size()) {
            info = scanResults.get(position);
        }

        SystemManager sm = SystemManager.getInstance();
        if (info != null) {

            holder.ssidAndBssid.setText(info.SSID);
            holder.channel.setText(String.valueOf(DeviceHelper.mapWifiChannel(info.frequency)));
            holder.frequency.setText(String.valueOf(info.frequency) + "MHZ");
            holder.signalImage.setImageResource(R.drawable.wifi_signal);

            // Security type 0 hides the lock icon; any other value shows it.
            if (sm.getScanSecurityType(info) == 0) {
                holder.signalLock.setVisibility(View.GONE);
            } else {
                holder.signalLock.setVisibility(View.VISIBLE);
            }

            // Replaces the image's drawable state with an empty set before the level is applied,
            // so a recycled row keeps no earlier state.
            holder.signalImage.setImageState(EMPTY_STATE_SET, true);
            holder.signalImage.setImageLevel(sm.getScanSignalLevel(info));

            // info.level is the RSSI in dBm, so a level of -65 is shown as -65 dBm.
            holder.rssi.setText(info.level +" dBm");
            holder.secure.setText(info.capabilities);


        }

        return view;
    }


    static class ViewHolder {
        private TextView ssidAndBssid;
        private TextView channel;
        private TextView frequency;

        private ImageView signalImage;
        private ImageView signalLock;

        private TextView secure;
        private TextView rssi;
    }

}
