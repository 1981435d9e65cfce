/*
 * Collects per-process and per-app resource data on Android through one lazily created shared
 * instance, and initialize must run first to obtain the ActivityManager and PackageManager that
 * later calls use. buildProcessInfos runs toolbox ps, reads each process's private dirty memory,
 * matches it to an installed app by process name and merges it into processInfos by uid.
 * updateCpuFromTop runs top once, rereads the PID and CPU column positions from its header and
 * writes integer CPU percentages onto processInfos, caching them in cpuByPid for the next build.
 * loadInternetApps separately fills apps with INTERNET-granted apps and their connections.
 */
package com.calbelix.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import com.calbelix.bean.Process;
import com.calbelix.util.CommonUtils2;
import com.calbelix.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 进程监控
 */
public class ProcessMonitor {
	public static final String TAG = ProcessMonitor.class.getSimpleName();
	private static ProcessMonitor instance = null;

	public List<ProcessInfo> processInfos = null;
	List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
	public List<ConnectionInfo> uidStats = null;
	private Context context = null;
	ActivityManager activityManager = null;
	private List<ApplicationInfo> installedApps = null;
	private PackageManager packageManager = null;
	/**
	 * CPU percent per pid from the last top run; buildProcessInfos copies these onto freshly built
	 * entries so they carry a CPU value before top runs again.
	 */
	private HashMap<Integer, Integer> cpuByPid = new HashMap<Integer, Integer>();
	private JSONObject systemStats = new JSONObject();

	private List<String[]> topRows = null;
	public List<AppInfo> apps = null;
	
	/**
	 * Column indexes into a trimmed top row count from baseIndex -1, so pidColumn starts at 0 and
	 * cpuColumn at 1; those two are not final because parseTop rewrites them from each header it
	 * sees.
	 */
	private static int baseIndex = 0-1;
	private static int pidColumn = baseIndex+1;
	private static int cpuColumn = baseIndex+2;
	private static final int memColumn = baseIndex+3;
	private static final int timeColumn = baseIndex+4;
	private static final int nameColumn = baseIndex+5;
	private static final int userColumn = baseIndex+6;
	private static final int niceColumn = baseIndex+7;
	private static final int stateColumn = baseIndex+8;
	private static final int threadColumn = baseIndex+9;
	
	public static ProcessMonitor getInstance() {
		if (instance == null) {
			instance = new ProcessMonitor();
		}
		return instance;
	}

	ProcessMonitor() {

	}

	/**
	 * Must run before any call that uses activityManager or packageManager. Each call starts
	 * processInfos afresh but keeps existing topRows and apps lists.
	 */
	public void initialize(Context context) {
		if (Logger.enabled)
			Logger.debug(TAG, "initialize");

		this.context = context;
		activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		packageManager = context.getApplicationContext().getPackageManager();

		processInfos = new ArrayList<ProcessInfo>();
		if (topRows == null) {
			topRows = new ArrayList<String[]>();
		}
		if (apps == null) {
			apps = new ArrayList<AppInfo>();
		}
	}

	public void loadInstalledApps() {
		if (installedApps == null) {
			installedApps = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		}
	}

	public ActivityManager getActivityManager() {
		return activityManager;
	}

	public void refreshProcesses() {
		processes = listProcesses();
	}

	public void updateProcesses() {
		buildProcessInfos();
	}

	/**
	 * Entries are keyed by uid: a process whose uid already has an entry replaces it, so several
	 * processes sharing a uid leave only the last one listed. Only processes whose name matches an
	 * installed app's processName are stored; others get a name and system flag but are not added.
	 */
	public void buildProcessInfos() {
		refreshProcesses();
		if (processes == null)
			return;
		for (int k = 0; k < processes.size(); k++) {
			Process process = processes.get(k);

			ProcessInfo processInfo = new ProcessInfo();
			processInfo.setProcessName(process.name);
			processInfo.setPid(process.pid);
			processInfo.setUid(process.uid);
			boolean needAdd = true;

			int[] myMempid = new int[] { process.pid };
			Debug.MemoryInfo[] memoryInfo = activityManager
					.getProcessMemoryInfo(myMempid);
		
			// getTotalPrivateDirty reports kilobytes, so multiplying by 1024 gives bytes, e.g.
			// 2048 kB becomes 2097152.
			processInfo.setMemoryBytes((long) (memoryInfo[0].getTotalPrivateDirty() * 1024));//总内存
			processInfo.setMemoryText(CommonUtils2.formatRate(memoryInfo[0].getTotalPrivateDirty() * 1024,false,true));//内存转换显示

			ApplicationInfo app = findAppInfo(process.name);

			// Values come from the previous updateCpuFromTop call; until top has run for this pid
			// no CPU is set here.
			if (cpuByPid.get(process.pid) != null)

				processInfo.setCpu((int) (cpuByPid.get((process.pid))));

			if (app != null) {
				processInfo.setName(app.loadLabel(packageManager).toString());
				processInfo.setSystem(isSystemApp(app));

				if (processInfos != null && processInfos.size() > 0) {
					synchronized (processInfos) {
						for (int g = 0; g < processInfos.size(); g++) {
							if (processInfos.get(g).getUid() == processInfo.getUid()) {
								if (app != null) {
									processInfos.set(g, processInfo);
									needAdd = false;
								}
								break;
							}
						}
					}
				} else {
					processInfos = new ArrayList<ProcessInfo>();
				}
				if (needAdd) {
					processInfos.add(processInfo);
				}
			} else {
				processInfo.setName(process.name);
				processInfo.setSystem(true);
			}
		}
	}

	/**
	 * Sum of the integer CPU percentages written by the last updateCpuUsage or updateCpuFromTop
	 * call.
	 */
	private double totalCpuUsage;

	/**
	 * Copies each entry's CPU from the matching pid in the ps snapshot held in processes, so
	 * buildProcessInfos or refreshProcesses must have run first; the sum becomes totalCpuUsage.
	 */
	public void updateCpuUsage() {
		if (processInfos == null)
			processInfos = new ArrayList<ProcessInfo>();
		double total = 0;		
		synchronized (processInfos) {
			for (ProcessInfo processInfo : processInfos) {
				for (Process process : processes) {
					if (processInfo.getPid() == process.pid) {
						processInfo.setCpu(process.cpu);
						total += process.cpu;
						break;
					}
				}
			}
		}
		this.totalCpuUsage = total;

	}

	/**
	 * Rows are matched to entries by comparing the pid as a decimal string. The CPU cell is parsed
	 * with any percent sign removed and truncated to int, e.g. "3.7%" gives 3. If a row is too
	 * short for the current column indexes, the exception ends the scan and the total gathered so
	 * far is stored.
	 */
	public void updateCpuFromTop() {
		if (processInfos == null)
			processInfos = new ArrayList<ProcessInfo>();
		String data = runTop();
		parseTop(data);
		double total = 0d;
		try {
			for (String[] row : topRows) {
				String[] rowCells = row;
				
				
				for (int j = 0; j < processInfos.size(); j++) {
					
					if (rowCells[pidColumn] != null && rowCells[pidColumn].equals((String.format("%d",
							processInfos.get(j).getPid())))) {
						String _cpu = rowCells[cpuColumn];

						int _cpuValue = (int) (_cpu.indexOf("%") >= 0 ? Double
								.parseDouble(_cpu.replace("%", "")) : Double
								.parseDouble(_cpu));

						cpuByPid.put(Integer.parseInt(rowCells[pidColumn]),
								_cpuValue);
						processInfos.get(j).setCpu(_cpuValue);
						total += _cpuValue;
						break;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		this.totalCpuUsage = total;
	}

	/**
	 * Runs top afresh for one pid and returns its truncated CPU percent as a double string, e.g.
	 * "12%" yields "12.0"; a pid missing from the output yields "0.0". It also rewrites topRows
	 * and the column indexes.
	 */
	public String getCpuUsage(int pid) {
		if (processInfos == null)
			processInfos = new ArrayList<ProcessInfo>();
		String data = runTop();
		parseTop(data);
		double total = 0d;
		try {
			for (String[] row : topRows) {
				String[] rowCells = row;
				if (rowCells[pidColumn] != null && rowCells[pidColumn].equals((String.format("%d",pid)))) {
					String _cpu = rowCells[cpuColumn];
					int _cpuValue = (int) (_cpu.indexOf("%") >= 0 ? Double
							.parseDouble(_cpu.replace("%", "")) : Double
							.parseDouble(_cpu));
					total += _cpuValue;
					break;
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return total+"";
	}

	public String getMemoryInfo(int pid) {
		int[] myMempid = new int[] { pid };
		Debug.MemoryInfo[] memoryInfo = activityManager
				.getProcessMemoryInfo(myMempid);

		return CommonUtils2.formatRate(memoryInfo[0].getTotalPrivateDirty() * 1024, false,true)+" " +
								"ramUsed:"+(memoryInfo[0].getTotalPrivateDirty() * 1024);
	}

	/**
	 * Matches on ApplicationInfo.processName, not packageName, against the installed list fetched
	 * once and then reused; returns null for a null name or no match.
	 */
	public ApplicationInfo findAppInfo(String pkg) {
		if (pkg == null) {
			return null;
		}
		if (installedApps == null) {
			installedApps = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		}
		for (ApplicationInfo app : installedApps) {
			if (pkg.equals(app.processName)) {
				return app;
			}
		}
		return null;
	}
	private static final int UNUSED_LIMIT = 8+1;

	/**
	 * The call reads the process output, then waits for it to exit. Every line containing USER
	 * is dropped, which includes the header. On any failure the lines read so far are returned,
	 * never null.
	 */
	private static List<String> execCommand(String _command) {
		BufferedReader reader = null;
		List<String> results = new ArrayList<String>();
		java.lang.Process p = null;

		try {

			p = Runtime.getRuntime().exec(_command);
 
			reader = new BufferedReader(new InputStreamReader(
					p.getInputStream(), "utf-8"));

			String line = reader.readLine();
			while (line != null) {
				// skip the header line
				if (!line.contains("USER")) {
					results.add(line);
				}
				line = reader.readLine();
			}
			// Waiting only after the output is drained keeps the child from blocking on a full
			// pipe while this thread waits.
			p.waitFor();

		} catch (Exception e) {
		} finally {
			CommonUtils2.closeQuietly(reader);
			if (p != null) {
				p.destroy();
			}
		}
		return results;
	}

	/**
	 * Each ps line is handed to the Process constructor; lines it rejects with an exception are
	 * dropped, so the result holds only parsed rows and is empty if the command fails.
	 */
	public List<Process> listProcesses() {
		List<Process> list = new ArrayList<Process>();
		List<String> info_list = execCommand("toolbox ps -p -P -x -c");
		if (info_list == null) {
			return list;
		}
		for (String info : info_list) {
			try {
				list.add(new Process(info));
			} catch (Exception e) {
			}
		}
		return list;
	}

	private String runTop() {
		String cmd[] = { "/system/bin/top", "-n", "1" };
		final String result = SystemManager.getInstance().runCommand(cmd,
				"/system/bin/");
		return result;
	}

	/**
	 * Rows before the first line containing PID are skipped; each later line without PID is
	 * trimmed and split on runs of spaces into topRows. On a header, pidColumn becomes 0 and
	 * cpuColumn the distance from the PID token to the %CPU or CPU% token, because the header is
	 * not trimmed but data rows are: "  PID PR CPU% S" splits into "", PID, PR, CPU%, so the
	 * offset is 1 and cpuColumn is 2.
	 */
	private int parseTop(String _dat) {
		topRows.clear();
		String buffer = _dat;
		String reg = "[\n]+";
		String data[] = buffer.split(reg);
		int line = 0;
		int dataCounter = 0;
		for (line = 0; line < data.length; line++) {
			String tempLine = data[line];
			reg = "[ ]+";
			if (tempLine.indexOf("PID") == -1) {
				if (dataCounter == 1) {
					String[] lineSplit = tempLine.trim().split(reg);
					topRows.add(lineSplit);
				}
				continue;
			} else if (tempLine.indexOf("PID") >= 0) {
				dataCounter = 1;
				String[] lineSplit2 = tempLine.split(reg);
				pidColumn = 0;
				int _offset = 0;
				for (int c = 0; c < lineSplit2.length; c++) {
					if (lineSplit2[c].equals("PID")) {
						_offset = c;
					}
					if (lineSplit2[c].equals("%CPU") || lineSplit2[c].equals("CPU%")) {
						cpuColumn = c - _offset;
					}
				}
				continue;
			}		
		
		}
		int rowCount = topRows.size();
		return rowCount;
	}

	/**
	 * An updated system app counts as a user app because FLAG_UPDATED_SYSTEM_APP is checked first;
	 * only an un-updated system image app returns true.
	 */
	public boolean isSystemApp(ApplicationInfo app) {
		if ((app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
			return false;
		}
		if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Asks ActivityManager to kill each package's background processes and returns true whatever
	 * happened.
	 */
	public boolean killProcesses(List<String> pkgs) {
		for (int i = 0; i < pkgs.size(); ++i) {
			activityManager.killBackgroundProcesses(pkgs.get(i));
		}
		return true;
	}

	/**
	 * Needs SystemManager.collectStats to fill systemStats with ram and cpu objects; if either key
	 * is missing the JSONException skips the summary line, but the per-process lines are still
	 * logged.
	 */
	public void logStats() {
		if (processInfos == null)
			return;
		SystemManager.getInstance().collectStats(systemStats);
		if (systemStats != null) {
			try {
				JSONObject ram = systemStats.getJSONObject("ram");
				String total = CommonUtils2.formatRate(ram.getLong("totalBytes"), false,true);
				String available = CommonUtils2.formatRate(ram.getLong("availableBytes"), false,true);
				JSONObject cpu = systemStats.getJSONObject("cpu");
				String memoryInfo = String
						.format("ProcessNum:%d,TotolMemory:%s ; availableMemory:%s ; memoryUsed:%d %% ; cpu:%d",
								processInfos.size(), total, available,
								ram.getInt("usedPercent"),
								cpu.getInt("usedPercent"));//内存、CPU总使用情况
				if (Logger.enabled)
					Logger.debug(TAG, memoryInfo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		for (int i = 0; i < processInfos.size(); i++) {//每个进程单独显示
			String memInfo = String.format(

					"Name:%s ; ProcessName:%s ;cpu:%s ; mem:%s; pID:%d ; uId:%d ; %s ",

					processInfos.get(i).getName(), processInfos.get(i).getProcessName(),processInfos.get(i).getCpu(),
					processInfos.get(i).getMemoryText(), processInfos.get(i).getPid(),
					processInfos.get(i).getUid(),
					processInfos.get(i).isSystem() ? "系统进程" : "用户进程");
			if (Logger.enabled)
				Logger.debug(TAG, memInfo);
		}
	}

	public List<Process> processes;

	public void setTotalCpuUsage(double totalCpuUsage) {
		this.totalCpuUsage = totalCpuUsage;
	}

	public double getTotalCpuUsage() {
		return totalCpuUsage;
	}

	/**
	 * The running-process list is fetched on the first call and reused, so later calls search that
	 * first snapshot; returns -1 when no process has that name.
	 */
	public int getPid(String processName) {
		if (runningProcesses == null) {
			runningProcesses = activityManager.getRunningAppProcesses();
		}
		for (ActivityManager.RunningAppProcessInfo proc : runningProcesses) {
			if (processName.equals(proc.processName)) {
				return proc.pid;
			}
		}
		return -1;
	}

	/**
	 * Connections are fetched once and cached in uidStats, and each one's uid string is compared
	 * with the decimal uid. Returns null, not an empty list, when nothing matches.
	 */
	private List<ConnectionInfo> getUidStats(int uid) {
		if (uidStats == null) {
			uidStats = ConnectionInfoProvider.getInstance().getConnections();
		}
		List<ConnectionInfo> connectionInfos = null;
		for (int i = 0; i < uidStats.size(); i++) {
			ConnectionInfo connectionInfo = uidStats.get(i);

			if (String.valueOf(uid).equals(connectionInfo.uid)) {
				if (connectionInfos == null) {
					connectionInfos = new ArrayList<ConnectionInfo>();
				}
				connectionInfos.add(connectionInfo);
			}
		}
		return connectionInfos;
	}

	/**
	 * Rebuilds apps from every installed app granted android.permission.INTERNET, refreshing
	 * uidStats first so each app's connections are current. Any exception stops the loop and
	 * leaves apps with the entries added so far.
	 */
	public void loadInternetApps() {
		try {
			List<ApplicationInfo> list = packageManager
					.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
			if (list == null) {
				return;
			}
			apps.clear();
			this.uidStats = ConnectionInfoProvider.getInstance().getConnections();
			for (int i = 0; i < list.size(); i++) {
				ApplicationInfo appInfo = list.get(i);
				if (packageManager.checkPermission("android.permission.INTERNET",
						appInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
				   continue;
				}
				AppInfo appBean = new AppInfo();

				appBean.setVersionCode(appInfo.uid);
				appBean.setName(appInfo.loadLabel(packageManager).toString());
				appBean.setPackageName(appInfo.packageName);
				appBean.setSystem(this.isSystemApp(appInfo));
				appBean.setApplicationInfo(appInfo);
				appBean.setFeatures(getUidStats(appInfo.uid));
				apps.add(appBean);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	//TCP
	public long getTcpReceived(int uid){
		long result = -1; // unreadable: the caller falls back to TrafficStats
		try {  
            BufferedReader r = new BufferedReader(new FileReader("/proc/uid_stat/" + uid + "/tcp_rcv"));  
            result = Long.parseLong(r.readLine());  
            r.close();  
        } catch (Exception e) {  
        }  
        
		return result;  
	}
	public long getTcpSent(int uid){
		long result = -1; // unreadable: the caller falls back to TrafficStats
		try {  
            BufferedReader r = new BufferedReader(new FileReader("/proc/uid_stat/" + uid + "/tcp_snd"));  
            result = Long.parseLong(r.readLine());  
            r.close();  
        } catch (Exception e) {  
        }  
        
		return result;  
	}
}
