/*
 * Shows per-app network traffic in a list and keeps it current from repeated snapshots.
 * updateItems merges a new AppInfo snapshot into the held list and turns changes in totals into
 * rates. updateProcessStats attaches ProcessInfo CPU and memory figures. Both then call sortItems,
 * which reorders the list by the comparator chosen with setSortMode. getView draws one row from
 * that sorted list. Apps are matched across snapshots by getVersionCode, and that same value is
 * compared with ProcessInfo.getUid.
 */
package com.calbelix.mobileiq.app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.common.AppInfo;
import com.calbelix.common.ConnectionInfo;
import com.calbelix.common.ProcessInfo;
import com.calbelix.mobileiq.R;
import com.calbelix.util.CommonUtils2;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class AppTrafficMonitorAdapter extends BaseAdapter {
    private final String TAG = "Mobileiq:AppTrafficMonitorAdapter";
    private LayoutInflater inflater = null;
    /**
     * Chooses the ordering used by sortItems: 0 name, 1 receive rate, 2 through rate, 3 receive
     * traffic, 4 through traffic, 5 CPU, 6 memory, 7 connection count. Any other value leaves the
     * order untouched.
     */
    private int sortMode;
    /**
     * Held list that both update methods mutate in place and every sort reorders in place;
     * getItems hands out this same list object.
     */
    private List<AppInfo> items = new ArrayList<AppInfo>();
    private Context context = null;


    public AppTrafficMonitorAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // New adapters sort by receive rate until setSortMode chooses otherwise.
        setSortMode(1);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrafficViewHolder holder = null;
        // Rows are recycled: a fresh view has its holder built once and stored as the tag, and a
        // reused view recovers the holder from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_traffic_list_item, null);
            holder = new TrafficViewHolder();
            holder.appName = (TextView) convertView.findViewById(R.id.app);
            holder.receiveRate = (TextView) convertView.findViewById(R.id.recieve);
            holder.throughRate = (TextView) convertView.findViewById(R.id.through);
            holder.receiveTraffic = (TextView) convertView.findViewById(R.id.recieve_traffic);
            holder.throughTraffic = (TextView) convertView.findViewById(R.id.through_traffic);
            holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
            holder.cpuUsage = (TextView) convertView.findViewById(R.id.process_cpu);
            holder.memoryUsage = (TextView) convertView.findViewById(R.id.process_memory);
            holder.remoteServer = (TextView) convertView.findViewById(R.id.remote_server);
            holder.serverLayout = (LinearLayout) convertView.findViewById(R.id.linear_server);
            convertView.setTag(holder);
        } else {
            holder = (TrafficViewHolder) convertView.getTag();
            // Clears the recycled row's icon first, so a previous app's icon does not stay visible
            // when the new app's loadIcon yields null.
            holder.appIcon.setImageDrawable(null);
        }

        try {
            AppInfo appInfo = null;
            // A position past the end, for instance after an update shrank the list, leaves
            // appInfo null, and the view is returned without being filled.
            if (items.size() > position) {
                appInfo = items.get(position);
            }

            if (appInfo == null || holder == null) {
                return convertView;
            }

            holder.appName.setText(appInfo.getName());
            // The two rates come from cacheSize and externalCacheSize, which updateItems fills
            // with computed rates. codeSize and dataSize hold the running totals, which is why the
            // formatRate flags differ between rates and totals.
            holder.receiveRate.setText(CommonUtils2.formatRate(appInfo.getCacheSize(), false, false));
            holder.receiveTraffic.setText(CommonUtils2.formatRate(appInfo.getCodeSize(), true, true));
            holder.throughRate.setText(CommonUtils2.formatRate(appInfo.getExternalCacheSize(), false, false));

            holder.throughTraffic.setText(CommonUtils2.formatRate(appInfo.getDataSize(), true, true));
            // Show the first connection to a non-local address in state 1
            String address = "";
            List<ConnectionInfo> connections = appInfo.getFeatures();
            if (connections != null) {
                for (int i = 0; i < connections.size(); i++) {
                    String remoteAddress = connections.get(i).remoteAddress;
                    String remoteAddressPort = connections.get(i).remotePort;
                    if (!remoteAddress.equals("0.0.0.0") && !remoteAddress.equals("127.0.0.1") && connections.get(i).state == 1) {
                        address = remoteAddress + ":" + remoteAddressPort;
                        break;
                    }
                }
            }


            holder.remoteServer.setText(address);
            // An empty address hides the whole server row rather than leaving a blank label in
            // place.
            if (address.length() <= 0) {
                holder.serverLayout.setVisibility(View.GONE);
            } else {
                holder.serverLayout.setVisibility(View.VISIBLE);
            }
            // The icon is loaded from the app's ApplicationInfo through the application context's
            // package manager.
            Drawable appIcon = appInfo.getApplicationInfo().loadIcon(context.getApplicationContext().getPackageManager());
            if (appIcon != null) {
                holder.appIcon.setImageDrawable(appIcon);
            }

            ProcessInfo processInfo = appInfo.getCategory();
            if (processInfo != null) {
                // Example: a CPU value of 12 shows as "CPU:12%". The doubled percent sign produces
                // a literal percent character.
                holder.cpuUsage.setText(String.format("CPU:%d%%", processInfo.getCpu()));
                holder.memoryUsage.setText(processInfo.getMemoryText());
            } else {
                // Apps left without process stats, which updateProcessStats does when no process
                // matches, show zero placeholders.
                holder.cpuUsage.setText("CPU:0%");
                holder.memoryUsage.setText("0M");
            }

        } catch (ArrayIndexOutOfBoundsException e) {
            // Only index errors are caught here; the row is still returned with whatever was set
            // before the failure.
            e.printStackTrace();
        }
        return convertView;
    }

    public List<AppInfo> getItems() {
        return items;
    }

    /**
     * Updates rates and totals from the new snapshot, drops apps that are gone
     * and appends apps that are new, then re-sorts.
     */
    public void updateItems(List<AppInfo> newData) {
        // A null snapshot leaves the list unchanged and skips sorting.
        if (newData == null) {
            return;
        }
        try {
            // First pass: each held app is either refreshed from its matching snapshot entry or
            // dropped.
            for (int i = 0; i < items.size(); i++) {
                AppInfo item = items.get(i);
                boolean hasExit = false;
                for (int pos = 0; pos < newData.size(); pos++) {
                    // The first snapshot entry with the same key wins; any later duplicates are
                    // not consulted.
                    if (item.getVersionCode() == newData.get(pos).getVersionCode()) {
                        // Rates are computed from the old totals before setDataSize and
                        // setCodeSize overwrite them, so these two lines must stay ahead of those.
                        // Example: a held codeSize of 1000 and a new codeSize of 5000 give a
                        // cacheSize of (5000 - 1000) / 2 = 2000.
                        item.setCacheSize((newData.get(pos).getCodeSize() - item.getCodeSize()) / 2);
                        item.setExternalCacheSize((newData.get(pos).getDataSize() - item.getDataSize()) / 2);
                        item.setDataSize(newData.get(pos).getDataSize());
                        item.setCodeSize(newData.get(pos).getCodeSize());
                        hasExit = true;
                        break;
                    }
                }
                // Decrementing i after a removal makes the loop revisit the index that now holds
                // the next app. Example: removing index 2 of 5 shifts the old index 3 down to 2,
                // which would otherwise be skipped.
                if (!hasExit) {
                    items.remove(i);
                    i--;
                }

            }
            // Second pass: apps absent from the held list are appended with their snapshot values
            // as they are. Appended items join the list being searched, so a key repeated within
            // newData is appended only once.
            for (int newIndex = 0; newIndex < newData.size(); newIndex++) {
                AppInfo newItem = newData.get(newIndex);
                boolean isNewItem = true;
                for (int oldIndex = 0; oldIndex < items.size(); oldIndex++) {
                    if (newItem.getVersionCode() == items.get(oldIndex).getVersionCode()) {
                        isNewItem = false;
                        break;
                    }
                }

                if (isNewItem) {
                    items.add(newItem);
                }
            }

            // Re-sorts because rates changed and apps were appended at the end.
            sortItems();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the matching process statistics to each app, or clears them, then re-sorts.
     **/
    public void updateProcessStats(List<ProcessInfo> systemProcess) {
        if (systemProcess == null)
            return;

        try {

            boolean hasExit = false;
            // Each held app takes the first ProcessInfo whose getUid equals its getVersionCode.
            // hasExit is reset for every app, so one match never carries over to the next.
            for (int pos = 0; pos < items.size(); pos++) {
                AppInfo appInfo = items.get(pos);
                hasExit = false;
                for (int i = 0; i < systemProcess.size(); i++) {
                    if (appInfo.getVersionCode() == systemProcess.get(i).getUid()) {
                        appInfo.setCategory(systemProcess.get(i));
                        hasExit = true;
                        break;
                    }

                }
                if (!hasExit) {
                    // Clearing stale stats when no match is found makes getView show the
                    // placeholders and sends the app to the end under the CPU and memory
                    // orderings.
                    items.get(pos).setCategory((ProcessInfo) null);
                }

            }

            sortItems();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    /**
     * Checks each mode in turn; at most one branch matches, and it reorders items in place.
     */
    public void sortItems() {
        if (sortMode == 0)
            sortByName();

        if (sortMode == 1)
            sortByReceiveRate();

        if (sortMode == 2)
            sortByThroughRate();

        if (sortMode == 3)
            sortByReceiveTraffic();

        if (sortMode == 4)
            sortByTotalThrough();

        if (sortMode == 5)
            sortByCpu();

        if (sortMode == 6)
            sortByMemory();

        if (sortMode == 7) {
            sortByConnectionCount();
        }
    }

    public int getSortMode() {
        return sortMode;
    }

    public void sortByConnectionCount() {
        try {
            ConnectionCountComparator c = new ConnectionCountComparator();
            // Collections.sort may throw IllegalArgumentException when it detects an inconsistent
            // comparator; the exception is printed and not rethrown, and the other sort methods do
            // the same.
            Collections.sort(items, c);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders apps with more connections first, and apps whose connection list is null after all
     * apps that have one. Example: sizes 3 and 5 put the app with 5 first.
     */
    class ConnectionCountComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getFeatures() == null && appInfo2.getFeatures() == null) {
                return 0;
            } else if (appInfo1.getFeatures() == null && appInfo2.getFeatures() != null) {
                return 1;
            } else if (appInfo1.getFeatures() != null && appInfo2.getFeatures() == null) {
                return -1;
            } else if (appInfo1.getFeatures().size() > appInfo2.getFeatures().size()) {
                return -1;
            } else if (appInfo1.getFeatures().size() == appInfo2.getFeatures().size()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public void sortByReceiveRate() {
        try {
            ReceiveRateComparator rearc = new ReceiveRateComparator();
            Collections.sort(items, rearc);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by receive rate (cacheSize), highest first. Equal rates compare as equal, and because
     * Collections.sort is stable, those apps keep their previous relative order.
     */
    class ReceiveRateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getCacheSize() > appInfo2.getCacheSize()) {
                return -1;
            } else if (appInfo1.getCacheSize() == appInfo2.getCacheSize()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public void sortByThroughRate() {
        try {
            ThroughRateComparator throarc = new ThroughRateComparator();
            Collections.sort(items, throarc);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by through rate (externalCacheSize), highest first; ties keep their prior order.
     */
    class ThroughRateComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getExternalCacheSize() > appInfo2.getExternalCacheSize()) {
                return -1;
            } else if (appInfo1.getExternalCacheSize() == appInfo2.getExternalCacheSize()) {
                return 0;
            } else {
                return 1;
            }
        }
    }


    public void sortByReceiveTraffic() {
        try {
            TotalReceiveComparator totalarc = new TotalReceiveComparator();
            Collections.sort(items, totalarc);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by total received (codeSize), highest first.
     */
    class TotalReceiveComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getCodeSize() > appInfo2.getCodeSize()) {
                return -1;
            } else if (appInfo1.getCodeSize() == appInfo2.getCodeSize()) {
                return 0;
            } else {
                return 1;
            }
        }

    }

    public void sortByTotalThrough() {
        try {
            TotalThroughComparator totalcomp = new TotalThroughComparator();
            Collections.sort(items, totalcomp);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by total through traffic (dataSize), highest first.
     */
    class TotalThroughComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getDataSize() > appInfo2.getDataSize()) {
                return -1;
            } else if (appInfo1.getDataSize() == appInfo2.getDataSize()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public void sortByName() {
        try {
            NameComparator nc = new NameComparator();
            Collections.sort(items, nc);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders names ascending using the collation rules of the Chinese locale. A new Collator is
     * fetched on every comparison, and compare may run twice per call.
     */
    class NameComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            Collator collator = java.text.Collator.getInstance(Locale.CHINA);
            if (collator.compare(appInfo1.getName(), appInfo2.getName()) < 0) {
                return -1;
            } else if (collator.compare(appInfo1.getName(), appInfo2.getName()) > 0) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    public void sortByMemory() {
        try {
            MemoryUsageComparator memorycomp = new MemoryUsageComparator();
            Collections.sort(items, memorycomp);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by memory, highest first; apps without process stats go after all apps that have
     * them.
     */
    class MemoryUsageComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getCategory() == null && appInfo2.getCategory() == null) {
                return 0;
            } else if (appInfo1.getCategory() == null && appInfo2.getCategory() != null) {
                return 1;
            } else if (appInfo1.getCategory() != null && appInfo2.getCategory() == null) {
                return -1;
            } else if (appInfo1.getCategory().getMemory() > appInfo2.getCategory().getMemory()) {
                return -1;
            } else if (appInfo1.getCategory().getMemory() == appInfo2.getCategory().getMemory()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    public void sortByCpu() {
        try {

            CpuUsageComparator cpucomp = new CpuUsageComparator();
            Collections.sort(items, cpucomp);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Orders by CPU, highest first; apps without process stats go after all apps that have them.
     */
    class CpuUsageComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            AppInfo appInfo1 = (AppInfo) lhs;
            AppInfo appInfo2 = (AppInfo) rhs;
            if (appInfo1.getCategory() == null && appInfo2.getCategory() == null) {
                return 0;
            } else if (appInfo1.getCategory() == null && appInfo2.getCategory() != null) {
                return 1;
            } else if (appInfo1.getCategory() != null && appInfo2.getCategory() == null) {
                return -1;
            } else if (appInfo1.getCategory().getCpu() > appInfo2.getCategory().getCpu()) {
                return -1;
            } else if (appInfo1.getCategory().getCpu() == appInfo2.getCategory().getCpu()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Caches a row's views so findViewById runs only when the row is first inflated.
     */
    static class TrafficViewHolder {
        private TextView appName;
        private TextView receiveRate;
        private TextView receiveTraffic;
        private TextView throughRate;
        private TextView throughTraffic;
        private TextView cpuUsage;
        private TextView memoryUsage;
        private TextView remoteServer;
        private ImageView appIcon;
        private LinearLayout serverLayout;

    }
}
