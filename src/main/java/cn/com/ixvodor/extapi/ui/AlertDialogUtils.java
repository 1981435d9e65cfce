package cn.com.ixvodor.extapi.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Plain message dialogs.
 */
public class AlertDialogUtils {

    public static void showAlertDialog(Context context, String title, String message, String positiveText) {
        showAlertDialog(context, title, message, positiveText, null, null, null);
    }

    /** A null negativeText leaves the negative button out. */
    public static void showAlertDialog(Context context, String title, String message, String positiveText,
                                       DialogInterface.OnClickListener positiveListener, String negativeText,
                                       DialogInterface.OnClickListener negativeListener) {
        if (!UIUtils.isContextExisted(context)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, positiveListener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }
}
