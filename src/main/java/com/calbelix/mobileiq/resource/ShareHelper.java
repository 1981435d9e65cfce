package com.calbelix.mobileiq.resource;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Hands captured result images to the system share sheet (WeChat, moments and the like).
 */
public class ShareHelper {

	/**
	 * Shares several image files at once.
	 */
	public static void shareImages(Context context, List<String> filePaths) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String path : filePaths) {
			uris.add(Uri.fromFile(new File(path)));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Shares one image file.
	 */
	public static void shareImage(Context context, String filePath) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
		context.startActivity(Intent.createChooser(intent, null));
	}
}
