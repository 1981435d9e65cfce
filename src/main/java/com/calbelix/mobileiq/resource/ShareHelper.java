package com.calbelix.mobileiq.resource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands captured result images to the system share sheet (WeChat, moments and the like), as
 * content: URIs of the app's FileProvider with read access granted, as a file: URI can't leave
 * the app from Android 7.
 */
public class ShareHelper {

	/**
	 * Shares several image files at once.
	 */
	public static void shareImages(Context context, List<String> filePaths) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : filePaths) {
			uris.add(contentUri(context, path));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Shares one image file.
	 */
	public static void shareImage(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, contentUri(context, filePath));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		context.startActivity(Intent.createChooser(intent, null));
	}

	private static Uri contentUri(Context context, String path) {
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
	}
}
