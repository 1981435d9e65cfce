/*
 * Fetches a verification-code image from the server session and hands it to the caller's callback
 * as an update, while login behaviour comes from AssistTestLoginModel.
 */
package com.calbelix.mobileiq.app.model;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.calbelix.mobileiq.app.contract.VerifyCodePresenter;
import com.calbelix.mobileiq.sdk.IManager;
import com.calbelix.mobileiq.task.Task;

public class VerifyCodeModel extends AssistTestLoginModel implements
        VerifyCodePresenter {

	@Override
	public void requestVerifyCode(final ResultCallback callback) {
		IManager.ManagerHolder
				.requireInstance()
				.getServerSession()
				.getVerifyCode(new Task.TaskCallback() {

					@Override
					public void onTaskComplete(Task task, Bundle args) {
						// The bitmap arrives under result_extra and is re-keyed as
						// key_verify_code_image; onUpdate with type 0 is the only callback call
						// made here.
						Bitmap bmp = args.getParcelable("result_extra");
						Bundle extra = new Bundle();
						extra.putParcelable("key_verify_code_image", bmp);
						callback.onUpdate(0, extra);
					}
				});
	}
}
