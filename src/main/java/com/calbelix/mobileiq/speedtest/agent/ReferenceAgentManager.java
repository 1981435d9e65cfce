/*
 * Picks reference agents for speed testing from a list of agent JSON objects. filterAgents splits
 * the list into matched and candidate pools by location and operator. runSpeedTest downloads a
 * test file from each agent in parallel, and the callbacks sort the results into success and
 * failure lists. If no matched agent succeeds, testRandomAgents samples up to threadCount
 * candidates instead, and the failed matched hosts are posted to a report URL. The JSONArray
 * fields are state shared by these steps and are reset on each loadReferenceAgents call;
 * saveReferenceAgents later reads successAgents or fallbackAgents to write a threadCount-sized
 * list into the cached hello config.
 */
package com.calbelix.mobileiq.speedtest.agent;

import android.os.Build;
import android.os.Bundle;

import com.calbelix.mobileiq.task.ServerSessionConfig;
import com.calbelix.mobileiq.task.Task;
import com.calbelix.mobileiq.task.TaskManager;
import com.calbelix.mobileiq.d.api.ServerSessionService;
import com.calbelix.mobileiq.d.api.request.ReportReferenceRequest;
import com.calbelix.mobileiq.d.api.request.StreamDownloadRequest;
import com.calbelix.mobileiq.task2.PostJsonTask;
import com.calbelix.mobileiq.task2.SyncGetFileTask;
import com.calbelix.mobileiq.speedtest.result.ReferenceResult;
import com.calbelix.util.CommonUtils2;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.util.JsonUtils;
import com.calbelix.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * hello中的参考点 测速，hello agent 只有此类可以操作
 */
public class ReferenceAgentManager {
	private TaskManager speedTester;// task manager
	private ServerSessionConfig preferences;// preference 引用
	private ServerSessionService appConfig;
	private JSONObject mobileIqConfig;
	/**
	 * 根据位置和运营商匹配到的参考点
	 */
	JSONArray matchedAgents = new JSONArray();

	/**
	 * 参考点中测速成功的参考点，保存到服务器缓存文件(hello server config)
	 */
	JSONArray successAgents = new JSONArray();

	/**
	 * 参考点中测速失败的参考点，上报后台
	 */
	JSONArray failedAgents = new JSONArray();
	/**备选参考点*/
	JSONArray candidateAgents = new JSONArray();// 所有参考点

	/**默认部分记录*/
	JSONArray fallbackAgents = new JSONArray();

	int threadCount = 5;// speedtest 线程数
	private final int version = 1;

	public ReferenceAgentManager(TaskManager speedTester, ServerSessionConfig preferences, ServerSessionService appConfig) {
		this.speedTester = speedTester;
		this.preferences = preferences;
		this.appConfig = appConfig;
		mobileIqConfig = appConfig.getServerHello("mobileIq");
		// With a speedtest object present, threadCount becomes its threadCountHigh, or 1 if that
		// key is missing; without the object it stays 5.
		if (mobileIqConfig.optJSONObject("speedtest") != null) {
			threadCount = mobileIqConfig.optJSONObject("speedtest").optInt("threadCountHigh", 1);
		} else {
			threadCount = 5;
		}
	}


	/**
	 * 本程序入口函数
	 * 
	 */
	public void loadReferenceAgents(final JSONArray referenceAgents, final int mLocationID, final int mOperatorID, final Task.TaskCallback callback) {
		// All pools are replaced, so results from a previous run cannot leak into this run's
		// success, failure or fallback lists.
		matchedAgents = new JSONArray();
		successAgents = new JSONArray();
		failedAgents = new JSONArray();
		candidateAgents = new JSONArray();
		fallbackAgents = new JSONArray();

		// 返回空，可能appconfig中referenceAgents为空
		if (referenceAgents == null || referenceAgents.length() == 0) {
			notifyResult(null, false, null, callback);
			return;
		}
		Logger.debug("loadHello", "mLocationID=" + mLocationID + " ," + "mOperatorID=" + mOperatorID + " ," + referenceAgents.length());
			// Location and operator are tried together first, then operator alone if that matched
			// nothing. matchedAgents is still empty after a failed first pass, so the second pass
			// starts clean, while candidateAgents is rebuilt on each pass.
			if (!filterAgents(referenceAgents, mLocationID, mOperatorID, true)) {
				filterAgents(referenceAgents, mLocationID, mOperatorID, false);
			}
		if(matchedAgents.length()!=0) {
			runSpeedTest(matchedAgents, new Task.TasksCallback() {
						@Override
						public void onTasksComplete(List<ReferenceResult> results) {
							if (results.size() != 0) {
								for (ReferenceResult result : results) {
									// Each result is judged by the result_success flag in its
									// extras, and its agent JSON goes to the matching list.
									if (result.getExtras().getBoolean("result_success", false)) {
										successAgents.put(result.getJson());
									} else {
										failedAgents.put(result.getJson());
									}
								}
								if (successAgents.length() != 0) {
									// The task handed to the callback belongs to the first result
									// in the list, whether or not that one succeeded.
									ReferenceResult referenceResult1 = results.get(0);
									notifyResult(referenceResult1.getAgent(), true, null, callback);
								} else {
									testRandomAgents(callback);
								}
							} else {
								testRandomAgents(callback);
							}

							//只有参加选参考点的参考点不可用，才需要上报后台，这里根据失败的参考点是否为空
							if (failedAgents.length() != 0) {
								JSONObject referenceFaild = new JSONObject();
								StringBuffer referenceIps = new StringBuffer();
								for (int i = 0; i < failedAgents.length(); i++) {
									referenceIps.append(failedAgents.optJSONObject(i).optString("hostIp") + ",");
								}
								try {
									referenceFaild.put("referIps", referenceIps.toString());
									String account = "";
									JSONObject aaaInfo = (JSONObject) preferences.getRuntimeValueOrDefault("runtime_config_aaa_info", null);
									if (aaaInfo != null) {
										account = aaaInfo.optString("account");
										aaaInfo.optString("framedip");
									}
									referenceFaild.put("account", account);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								reportFailedReference(referenceFaild, new Task.TaskCallback() {
									@Override
									public void onTaskComplete(Task task, Bundle info) {
										if (info.getBoolean("result_success", false)) {
											Logger.debug("downloadRefrenceData",  "上报错误结果成功");
										} else {
											Logger.debug("downloadRefrenceData",  "上报错误结果失败");
										}
										Logger.debug("downloadRefrenceData",  "上报错误结果 data " + info.toString() );
									}
								});
							}
						}
				}
			);
		}else{
			testRandomAgents(callback);
		}
		Logger.debug("loadHello", "newReferenceAgents length=" + String.valueOf(matchedAgents.length()));
	}

	/**
	 * 从参考点中随机抽取线程数ip，通通测一下
	 */
	public void testRandomAgents(final Task.TaskCallback callback) {
		// The pool is whatever filterAgents left in candidateAgents; if it is empty, the callback
		// gets a failure with no task.
		if (candidateAgents.length() == 0) {
			notifyResult(null, false, null, callback);
			return;
		}
		JSONArray referenceAgent = new JSONArray();
		Random rand = new Random();
		// Example: threadCount 5 with 3 candidates draws all 3 and leaves candidateAgents empty.
		int threadRand = threadCount;
		// Stops early when the pool runs out; any agent, the last one included, can be drawn.
		while (threadRand > 0 && candidateAgents.length() > 0) {
			int index = rand.nextInt(candidateAgents.length());
			JsonUtils.appendValue(referenceAgent, candidateAgents.optJSONObject(index));
			// JSONArray.remove exists only from API 19 (KITKAT). Below that, a drawn agent stays
			// in the pool and may be drawn again, though threadRand still ends the loop.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				candidateAgents.remove(index);
			}
			threadRand--;
		}
		runSpeedTest(referenceAgent, new Task.TasksCallback() {
			@Override
			public void onTasksComplete(List<ReferenceResult> results) {
				// Results are sorted the same way as for matched agents. The callback gets the
				// first result's task, with true if any agent succeeded and false otherwise. An
				// empty result list reports nothing.
				if (results.size() != 0) {
					for (ReferenceResult result : results) {
						if (result.getExtras().getBoolean("result_success", false)) {
							successAgents.put(result.getJson());
						} else {
							failedAgents.put(result.getJson());
						}
					}
					if (successAgents.length() != 0) {
						ReferenceResult referenceResult1 = results.get(0);
						notifyResult(referenceResult1.getAgent(), true, null, callback);
					} else {
						ReferenceResult referenceResult1 = results.get(0);
						notifyResult(referenceResult1.getAgent(), false, null, callback);
					}
				}
			}
		});
	}

	/**
	 * 新参考点测速
	 * 
	 * @param directReferenceAgents
	 * @param callback
	 */
	public void runSpeedTest(JSONArray directReferenceAgents,
							 final Task.TasksCallback callback) {
		ArrayList<Task> tasks = new ArrayList<Task>();
		for (int i = 0; i < directReferenceAgents.length(); i++) {
			String hostIp = directReferenceAgents.optJSONObject(i).optString("hostIp");
			String speedURL = directReferenceAgents.optJSONObject(i).optString("protocol") +"://" + hostIp + "/speed/10.data";
			StreamDownloadRequest request = new StreamDownloadRequest(speedURL);
			SyncGetFileTask getFileTask = new SyncGetFileTask(request);
			tasks.add(getFileTask);
		}
		// One thread per agent lets every download run at once. Callers pass non-empty arrays
		// because newFixedThreadPool rejects a size of 0. The agents array is passed along with
		// the tasks, in the same order.
		speedTester.setReferenceExecutor(Executors.newFixedThreadPool(directReferenceAgents.length()));
		speedTester.runTasks(tasks, callback,directReferenceAgents);
	}



	/**
	 * 保存参考点到缓存文件
	 * 
	 */
	public void saveReferenceAgents() {
		// Starting from the cached hello config keeps its other keys; only referenceAgents is
		// replaced.
		JSONObject json = preferences.getServerConfig("server_config_hello");

		if (json == null) {
			json = new JSONObject();
		}
		JSONArray referenceAgents = new JSONArray();
		JSONArray referenceAgents_V3 = null;

		
		//测试成功的参考点，如果没有成功的参考点就拿默认参考点回填
		if (successAgents.length() != 0) {
			referenceAgents_V3 = successAgents;
		} else {
			referenceAgents_V3 = fallbackAgents;
		}

		if (referenceAgents_V3 != null && referenceAgents_V3.length() != 0) {
			int referenceLen = referenceAgents_V3.length();
			for (int i = 0; i < referenceLen; i++) {
				JsonUtils.appendValue(referenceAgents, referenceAgents_V3.optJSONObject(i));
			}
			JSONArray newReferenceAgents = new JSONArray();

			// 线程数大于参考点数量,按整数倍存入数组中
			int mod = threadCount % referenceAgents.length();
			if (threadCount > referenceAgents.length() && mod >= 0) {
				int division = threadCount / referenceAgents.length();
				for (int i = 0; i < division; i++) {
					for (int j = 0; j < referenceAgents.length(); j++) {
						JsonUtils.appendValue(newReferenceAgents, referenceAgents.optJSONObject(j));
					}
				}
			}
			// With more agents than threads, threadCount of them are drawn without repeats on
			// KITKAT and up; e.g. 4 agents and threadCount 2 keep 2.
			if (threadCount < referenceAgents.length()) {
				int threadRand = threadCount;
				Random rand = new Random();
				while (threadRand > 0) {
					int index = rand.nextInt(referenceAgents.length());
					JsonUtils.appendValue(newReferenceAgents, referenceAgents.optJSONObject(index));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						referenceAgents.remove(index);
					}
					threadRand--;
				}
			}else {// threadCount >= referenceAgents.length()
				// Equal counts reach this point with an empty list, so every agent is copied once.
				// After the repeat pass above, the list is already filled.
				if (newReferenceAgents.length() == 0) {
					for (int i = 0; i < referenceAgents.length(); i++) {
						JsonUtils.appendValue(newReferenceAgents, referenceAgents.optJSONObject(i));
					}
				}
			}
			// Adds random repeats, as many as threadCount minus the current size, each drawn from
			// the list as it grows.
			if (threadCount > newReferenceAgents.length()) {
				int mod2 = threadCount - newReferenceAgents.length();
				do {
					mod2 = mod2 - 1;
					Random rand2 = new Random();
					int index = rand2.nextInt(newReferenceAgents.length());
					JsonUtils.appendValue(newReferenceAgents, newReferenceAgents.optJSONObject(index));
				} while (mod2 != 0);
			}
			// 先随机再存入缓存文件
			newReferenceAgents = CommonUtils2.shuffleJsonArray(newReferenceAgents);// 随机打乱
			StringBuffer sb = new StringBuffer();
			StringBuffer sr = new StringBuffer();
			for (int i = 0; i < newReferenceAgents.length(); i++) {
				JSONObject referenceAgentIpJSONObject = null;
				referenceAgentIpJSONObject = newReferenceAgents.optJSONObject(i);

				if (referenceAgentIpJSONObject == null) continue;
                String hostIp = referenceAgentIpJSONObject.optString("hostIp", "0");
                String referenceAgentIp =  hostIp.substring(0, hostIp.indexOf(":"));
				String referenceAgentID = referenceAgentIpJSONObject.optString("name", "0");

				// The last entry gets no comma, so the lists read like "a,b,c".
				if (i == newReferenceAgents.length() - 1) {
					sb.append(referenceAgentIp);
					sr.append(referenceAgentID);
				} else {
					sb.append(referenceAgentIp + ",");
					sr.append(referenceAgentID + ",");
				}
			}
			// The agents' addresses and names go to the manager, as after a reference download.
			IManager.ManagerHolder.requireInstance().setDestIps(sb.toString());
			IManager.ManagerHolder.requireInstance().setDestNames(sr.toString());
			JsonUtils.putValue(json, "referenceAgents", newReferenceAgents);
		} else {
			Logger.debug("jdoe downloadRefrenceData 最终结果", ( "referenceAgents=" + null));
		}
		String str2save = null;
		if (json == null) {
			str2save = "{}";
		} else {
			str2save = json.toString();
		}
		// The whole config is written back as a string, with referenceAgents included whenever
		// there was an agent to save.
		preferences.putServerConfig("server_config_hello", str2save);
	}



	public void reportFailedReference(JSONObject referenceFaild, final Task.TaskCallback callback) {
		// The report is sent as a JSON POST to the url_report_faild_reference address from the app
		// config and is run by the same task manager; its outcome arrives in callback's Bundle.
		String url = appConfig.getUrl("url_report_faild_reference");
		Logger.debug("downloadRefrenceData", ( "reportFaildReference url" + url) );

		ReportReferenceRequest request = new ReportReferenceRequest(url, referenceFaild);
		Logger.debug("foreignauth", "url=" + url);
		PostJsonTask task = new PostJsonTask(request);
		speedTester.runTask(task, callback);
	}



	/**
	 * 通知测速结果
	 * 
	 * @param task
	 * @param success
	 * @param data
	 * @param callback
	 */
	protected void notifyResult(Task task, boolean success, Bundle data, Task.TaskCallback callback) {
		// With no callback nothing happens. Otherwise result_success, the flag callers check, is
		// set on the given Bundle or on a new one.
		if (callback != null) {
			if (data == null) data = new Bundle();
			data.putBoolean("result_success", success);
			callback.onTaskComplete(task, data);
		}
	}


	// 根据位置和运营商从参考点中筛选
	public boolean filterAgents(JSONArray hellos, int mc, int mn, boolean judgeOperatorAndMatch) {
		// Only candidateAgents is reset; matchedAgents keeps what earlier passes added, and the
		// return value reflects that whole list.
		candidateAgents = new JSONArray();
		JSONObject helloJson;
		for (int i = 0; i < hellos.length(); i++) {
			helloJson = hellos.optJSONObject(i);
			// An agent with a disabled key is kept only when the key is 0. A 1, or a value that is
			// not a number (optInt gives -1), skips it; an agent with no disabled key is kept.
			if (helloJson.has("disabled") && (helloJson == null || helloJson.optInt("disabled", -1) != 0)) {
				continue;
			}
			int locationId = 0;
			int operatorId = 0;
			try {
				// get throws if either key is missing. Both lookups come before either id is
				// parsed, so the catch leaves both ids at 0, and such an agent matches only a
				// location or operator id of 0.
				Object locationObj = helloJson.get("location");
				Object operator = helloJson.get("operator");
				if (locationObj != null) {
					// location and operator may each be an object carrying "id" or a bare number;
					// both forms give the same int.
					if (locationObj instanceof JSONObject) {
						JSONObject locationJson = helloJson.optJSONObject("location");
						locationId = locationJson.optInt("id", 0);
						Logger.debug("locationObj", locationJson.toString());
					} else {
						locationId = helloJson.optInt("location");
						Logger.debug("locationObj locationId=", ""+locationId);
					}
				}
				if (operator != null) {
					if (operator instanceof JSONObject) {
						operatorId = helloJson.optJSONObject("operator").optInt("id", 0);
					} else {
						operatorId = helloJson.optInt("operator");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The strict pass needs both ids to match, the loose pass only the operator; every
			// other agent becomes a candidate for random testing.
			if (judgeOperatorAndMatch) {
				if (mc == locationId && mn == operatorId) {
				JsonUtils.appendValue(matchedAgents, helloJson);
				} else {
				JsonUtils.appendValue(candidateAgents, helloJson);
				}

			} else {
				if (mn == operatorId) {
				JsonUtils.appendValue(matchedAgents, helloJson);
				} else {
				JsonUtils.appendValue(candidateAgents, helloJson);
			}
			}
		}
		if (matchedAgents.length()!=0){
			return true;
		}else {
			return false;
		}
	}
}
