package cn.com.ixvodor.extapi.ui;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinner progress dialog with a message; the caller shows it.
 */
public class AsyncProgressDialog {

    public static ProgressDialog initProcessDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        return dialog;
    }
}
