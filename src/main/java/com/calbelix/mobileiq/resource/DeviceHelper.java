/*
 * Static helpers with no shared state. They read device facts through SystemManager and IManager
 * (network kind, root check, client id, model) and look up resource ids by name. They write
 * screenshots and bitmaps to storage and then ask the media scanner to index the files. They also
 * map Wi-Fi frequencies to channel numbers.
 */
package com.calbelix.mobileiq.resource;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.calbelix.common.SystemManager;
import com.calbelix.mobileiq.sdk.IManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * DESC: 获取设备的类型及资源ID
 */

public class DeviceHelper {

	/**
	 * "WiFi" gives "wifi", and the wired label or an empty string give "Other". Any other label
	 * gives "apn", including null, because each comparison calls equals on the literal.
	 */
	public static String getNetworkType() {
		String networkType = SystemManager.getInstance().getNetworkLabel();
		String type = "";

		if ("WiFi".equals(networkType)) {
			type = "wifi";
		} else if ("有线".equals(networkType) || "".equals(networkType)) {
			type = "Other";
		} else {
			type = "apn";
		}
		return type;
	}

	public static boolean isFeatureEnabled() {
		return SystemManager.getInstance().checkRootAccess();
	}

	/**
	 * 获取设备特征码
	 */
	public static String getDeviceId() {
		return IManager.ManagerHolder.requireInstance().getSystemManager().getClientId();
	}

	/**
	 * 获取设备名称
	 */
	public static String getDeviceName() {
		String deviceName = SystemManager.getInstance().getModel();

		// A null model becomes "", so callers never receive null.
		return deviceName == null ? "" : deviceName;
	}

	public static int getDrawableId(Context context, String name) {
		return getResourceId(context, "drawable", name);
	}

	public static int getRawId(Context context, String name) {
		return getResourceId(context, "raw", name);
	}

	/**
	 * getIdentifier returns 0 when this package has no resource of that type and name, so callers
	 * should check for 0 before using the id.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}

	/**
	 * 方法描述:某个Activity实现截屏的功能
	 */
	public static Bitmap captureScreen(Activity activity, int x, int y,
									   int screenWidth, int screenHeight, String screenName, File screnShotFile,
									   Context context) {

		View view = activity.getWindow().getDecorView();

		// The drawing cache must be enabled and built before getDrawingCache returns the window's
		// pixels. It is turned off again after the file work.
		view.setDrawingCacheEnabled(true);

		view.buildDrawingCache();

		// Crops the rectangle starting at (x, y) with the given width and height. createBitmap
		// throws IllegalArgumentException if that rectangle runs past the cached bitmap, for
		// example x + screenWidth greater than the view width.
		Bitmap screenBmp = Bitmap.createBitmap(view.getDrawingCache(), x, y,
				screenWidth, screenHeight);

		try {

			// With a target file, the PNG is written there, added to MediaStore under screenName
			// and announced to the scanner. Without one, it goes only to the activity's external
			// cache directory under screenName.
			if (screnShotFile != null) {

				FileOutputStream fos = new FileOutputStream(screnShotFile);

				screenBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();

				fos.close();

				try {

					MediaStore.Images.Media.insertImage(
							context.getContentResolver(),
							screnShotFile.getAbsolutePath(), screenName, null);

				} catch (FileNotFoundException e) {

					e.printStackTrace();

				}

				// 最后通知图库更新
				System.out.println("发送广播通知系统图库刷新数据");

				Uri uri = Uri.fromFile(screnShotFile);

				context.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));

			}

			else {

				FileOutputStream fos = new FileOutputStream(activity
						.getExternalCacheDir() + "/" + screenName);

				screenBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);

				fos.flush();

				fos.close();

			}

		}

		catch (FileNotFoundException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();

		}

		// Reached even after a write failure, because the IO exceptions are caught above. The
		// cropped bitmap is returned whatever happened to the file.
		view.setDrawingCacheEnabled(false);

		return screenBmp;

	}

	// 把bitmap图片保存到相册
	public static boolean saveBitmapToGallery(Context context, Bitmap bmp) {
		// Writes into a fixed folder under external storage, creating it if absent. Each file is
		// named by the current time in milliseconds plus ".jpg".
		String appDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "exampleuser";
		File rootFile = new File(appDir);
		if (!rootFile.exists()) {
			rootFile.mkdir();
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File file = new File(appDir, fileName);
		try {
			// 通过io流的方式来压缩保存图片
			FileOutputStream fos = new FileOutputStream(file);
			// Quality 60 of 100. The return value follows this compress result only, and the scan
			// broadcast is sent either way. An IOException gives false.
			boolean isSuccess = bmp.compress(Bitmap.CompressFormat.JPEG, 60,
					fos);
			fos.flush();
			fos.close();

			// 保存图片后发送广播通知更新数据库
			Uri uri = Uri.fromFile(file);
			context.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			if (isSuccess) {
				return true;
			} else
				return false;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the channel for 2.4 GHz channels 1 to 14 and five 5 GHz channels, and -1 for any
	 * other input. The 2.4 GHz cases follow (frequency − 2407) / 5, for example 2437 gives 6, with
	 * 2484 as the special channel 14. The 5 GHz cases follow (frequency − 5000) / 5, for example
	 * 5785 gives 157.
	 */
	public static int mapWifiChannel(int frequency) {
		int channel;
		switch (frequency) {
			case 2412: // 2.412Ghz
				channel = 1;
				break;
			case 2417: // 2.417Ghz
				channel = 2;
				break;
			case 2422: // 2.422Ghz
				channel = 3;
				break;
			case 2427: // 2.427Ghz
				channel = 4;
				break;
			case 2432: // 2.432Ghz
				channel = 5;
				break;
			case 2437: // 2.437Ghz
				channel = 6;
				break;
			case 2442: // 2.442Ghz
				channel = 7;
				break;
			case 2447: // 2.447Ghz
				channel = 8;
				break;
			case 2452: // 2.452Ghz
				channel = 9;
				break;
			case 2457: // 2.457Ghz
				channel = 10;
				break;
			case 2462: // 2.462Ghz
				channel = 11;
				break;
			case 2467: // 2.467Ghz
				channel = 12;
				break;
			case 2472: // 2.472Ghz
				channel = 13;
				break;
			case 2484: // 2.484Ghz
				channel = 14;
				break;

			case 5745: // 5.745Ghz
				channel = 149;
				break;
			case 5765: // 5.765Ghz
				channel = 153;
				break;
			case 5785: // 5.785Ghz
				channel = 157;
				break;
			case 5805: // 5.805Ghz
				channel = 161;
				break;
			case 5825: // 5.825Ghz
				channel = 165;
				break;

			default:
				channel = -1;
		}

		return channel;
	}

}
