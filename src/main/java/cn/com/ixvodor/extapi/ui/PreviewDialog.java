/*
 * Builds and shows a modal print preview dialog for labels and plain bitmaps, with an optional
 * copy-count editor and print/cancel callbacks. preview(List) resets the per-preview state (bitmap
 * list, serial, print restriction), sizes the dialog to 85% of screen width, and initPreviewDialog
 * builds a scrolling column with one stacked background/foreground image pair per input object.
 * Bitmaps are shown at once, while each Label is rendered off the UI thread by a PreTask. That
 * task's onPostExecute fills the images, adds a composited bitmap for the zoom view, reveals the
 * count editor and title, and sets the print restriction. previewSerial keeps tasks left over from
 * an earlier preview on the same instance from touching the restriction.
 */
package cn.com.ixvodor.extapi.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.com.ixvodor.extapi.bitmap.BitmapUtils;
import cn.com.ixvodor.extapi.bitmap.CanvasUtils;
import cn.com.ixvodor.extapi.imp.IPrintPreviewCallback;
import cn.com.ixvodor.extapi.model.Label;
import cn.com.ixvodor.extapi.toast.ToastUtils;
import cn.com.ixvodor.extapi.universal.CommonUtils;
import cn.com.ixvodor.extapi.universal.WwCommon;
import cn.com.ixvodor.extapi.universal.WwPrintUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 预览Dialog工具类
 */
public class PreviewDialog {

    /**
     * Used to create every view, the dialog and each PreTask.
     */
    private Context context;

    /**
     * Instances are only made through getInstance.
     */
    private PreviewDialog(Context applicationContext) {
        context = applicationContext;
    }

    public static PreviewDialog getInstance(Context applicationContext) {
        // Each call builds its own instance, so no static field keeps the passed activity or the
        // dialog's views reachable after the activity has finished.
        return new PreviewDialog(applicationContext);
    }

    /**
     * 输入张数editText
     */
    private EditText editText = null;

    /**
     * 张数减按钮
     */
    private Button buttonMus = null;

    /**
     * 张数加按钮
     */
    private Button buttonAdd = null;

    /**
     * Dialog标题
     */
    private TextView titleView = null;

    /**
     * 图片限制的最大高度
     */
    private int imageMaxHeight;

    /**
     * 图片限制的最大宽度
     */
    private int imageMaxWidth;

    /**
     * 预览图片list
     */
    private final List<Bitmap> mBitmapList = new ArrayList<>();

    /**
     * 是否存在打印限制
     */
    private boolean disablePrint;

    /**
     * 打印限制的描述信息
     */
    private String reasonStr;

    /**
     * 当前预览的序号
     */
    private int previewSerial;

    /**
     * 初始化并展示普通位图预览Dialog
     *
     * @param obj      标签对象、普通图片Bitmap
     * @param callback 打印回调
     */
    public void preview(Object obj, IPrintPreviewCallback callback) {
        // Returns without showing anything or calling the callback when UIUtils reports the
        // context as gone.
        if (!UIUtils.isContextExisted(context)) return;
        List<Object> objList = new ArrayList<>();
        objList.add(obj);
        preview(objList, callback);
    }

    /**
     * 初始化并展示普通位图预览Dialog
     *
     * @param objList  标签对象、普通图片Bitmap列表
     * @param callback 打印回调
     */
    public void preview(List<Object> objList, IPrintPreviewCallback callback) {
        // Per-preview state is reset only after this check, so a failed call leaves the previous
        // preview's state untouched.
        if (!UIUtils.isContextExisted(context)) return;
        // 先清空标签图片
        mBitmapList.clear();
        // PreTasks capture this value when they are created, so a task started by an earlier
        // preview sees a different number and skips the restriction update in onPostExecute.
        previewSerial++;
        // Cleared so a restriction from an earlier preview does not carry over; label tasks set it
        // again when they finish.
        disablePrint = false;
        reasonStr = "";
        // 生成Dialog
        int screenWidth = UIUtils.getScreenWidth(context);
        // Falls back to WRAP_CONTENT when the screen width is unknown (0 or less); otherwise, for
        // example, 1080 px gives round(918.0) = 918.
        int dialogWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (screenWidth > 0) {
            dialogWidth = Math.round(screenWidth * 0.85f);
        }
        // 获取Dialog的Builder并展示Dialog
        this.imageMaxHeight = imageMaxWidth = dialogWidth;
        // Built after mBitmapList was cleared, because the build loop appends the plain bitmaps to
        // it.
        AlertDialog dialog = initPreviewDialog(dialogWidth, objList, callback);
        // Dismissing drops this dialog's bitmaps.
        dialog.setOnDismissListener(dialogInterface -> mBitmapList.clear());
        dialog.show();
        // 初始化Window尺寸
        Window window = dialog.getWindow();
        // Without a window the dialog stays shown at the builder's default size.
        if (window == null) return;
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dialogWidth;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        // Clearing these flags lets the count EditText in the custom title take focus and bring up
        // the soft keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * 初始化Dialog
     *
     * @param dialogWidth Dialog宽度
     * @param objList     标签对象、普通图片Bitmap列表
     * @param callback    打印回调
     * @return 返回【AlertDialog】
     */
    private AlertDialog initPreviewDialog(int dialogWidth, List<Object> objList, IPrintPreviewCallback callback) {
        // ScrollView
        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Color.LTGRAY);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // ScrollView - LinearLayout
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollView.addView(linearLayout);

        // Title
        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        // Title - Button
        buttonMus = new Button(context);
        buttonMus.setText("-");
        // The count controls become visible only from PreTask.onPostExecute, so a list of bitmaps
        // alone never shows them and printing uses the initial "1".
        buttonMus.setVisibility(View.GONE);
        buttonMus.setLayoutParams(new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.addView(buttonMus);
        // Title - EditText
        editText = new EditText(context);
        editText.setLayoutParams(new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setGravity(Gravity.CENTER);
        editText.setHint("份数");
        editText.setTextSize(14);
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setText(String.valueOf(1));
        editText.setVisibility(View.GONE);
        titleLayout.addView(editText);
        // Title - Button
        buttonAdd = new Button(context);
        buttonAdd.setText("+");
        buttonAdd.setVisibility(View.GONE);
        buttonAdd.setLayoutParams(new LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleLayout.addView(buttonAdd);
        // Empty text counts as 1, and the result is floored at 1: "1" gives 0, then 1; "5" gives
        // 4.
        buttonMus.setOnClickListener(v -> {
            String strEditString = editText.getText() == null ? "" : editText.getText().toString();
            if ("".equals(strEditString)) {
                strEditString = "1";
            }
            int i = parseCount(strEditString);
            i = i - 1;
            if (i < 1) {
                i = 1;
            }
            editText.setText(String.valueOf(i));
        });
        // Ceiling of 999: "999" gives 1000, then 999; unparsable text gives 1000 from parseCount,
        // 1001, then 999.
        buttonAdd.setOnClickListener(v -> {
            String strEditString = editText.getText() == null ? "" : editText.getText().toString();
            if ("".equals(strEditString)) {
                strEditString = "1";
            }
            int i = parseCount(strEditString);
            i = i + 1;
            if (i > 999) {
                i = 999;
            }
            editText.setText(String.valueOf(i));
        });
        // Title - TextView
        titleView = new TextView(context);
        titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(20);
        titleView.setVisibility(View.GONE);
        titleLayout.addView(titleView);

        // Dialog Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back and outside touches do not close the dialog, so only its buttons do.
        builder.setCancelable(false);
        builder.setView(scrollView);
        builder.setCustomTitle(titleLayout);
        // AlertDialog dismisses after any button click, so when printing is restricted the preview
        // closes, the reason alert appears, and the callback is not called.
        builder.setPositiveButton("打印", (dialogInterface, i) -> {
            // 判断是否存在打印限制
            if (disablePrint) {
                AlertDialogUtils.showAlertDialog(context, "打印提示", reasonStr, "确定");
                return;
            }
            String strEditString = editText.getText() == null ? "" : editText.getText().toString();
            if ("".equals(strEditString)) {
                strEditString = "1";
            }
            // An empty field prints 1. The count is kept between 1 and 999.
            int i1 = parseCount(strEditString);
            if (i1 < 1) {
                i1 = 1;
            }
            if (i1 > 999) {
                i1 = 999;
            }
            // With a null callback the print and cancel buttons just close the dialog.
            if (callback != null) {
                callback.OnPrintAction(i1);
            }
        });
        builder.setNegativeButton("取消", (dialogInterface, i) -> {
            if (callback != null) {
                callback.OnCancelAction();
            }
        });
        // The neutral button is added only if a message exists when the dialog is built; the click
        // re-checks because the static value is read again at that time.
        if (!TextUtils.isEmpty(WwPrintUtils.popMessage)) {
            builder.setNeutralButton("报文", (dialogInterface, i) -> {
                // 简单调用复制
                if (!TextUtils.isEmpty(WwPrintUtils.popMessage)) {
                    // 复制报文
                    ClipboardUtils.setClipboard(ClipboardUtils.getInstance(context), WwPrintUtils.popMessage);
                    // Reads the clipboard back so the success toast appears only when the copy
                    // actually landed.
                    if (!TextUtils.isEmpty(ClipboardUtils.getClipboard(ClipboardUtils.getInstance(context)))) {
                        ToastUtils.show("报文已经复制到剪切板，前往粘贴吧（" + WwPrintUtils.popMessage + "）");
                    } else {
                        ToastUtils.show("报文为空或未设置该属性");
                    }
                } else {
                    ToastUtils.show("报文为空或未设置该属性");
                }
            });
        }

        // 显示图片到页面
        int index = 0;
        for (Object obj : objList) {
            // Root View
            RelativeLayout rootView = new RelativeLayout(context);
            rootView.setBackgroundColor(Color.WHITE);
            rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Back ImageView
            ImageView backImv = new ImageView(context);
            backImv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            RelativeLayout.LayoutParams childParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            backImv.setLayoutParams(childParams);
            backImv.setMaxHeight(imageMaxHeight);
            backImv.setMaxWidth(imageMaxWidth);
            backImv.setPadding(15, 0, 15, 0);

            // Front ImageView
            ImageView imageView = new ImageView(context);
            backImv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            childParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            childParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(childParams);
            imageView.setMaxHeight(imageMaxHeight);
            imageView.setMaxWidth(imageMaxWidth);
            imageView.setPadding(15, 0, 15, 0);

            // A plain bitmap is shown immediately and added to mBitmapList in list order; the tag
            // lets the click handler find it.
            if (obj instanceof Bitmap) {
                Bitmap tempBitmap = (Bitmap) obj;
                imageView.setImageBitmap(tempBitmap);
                mBitmapList.add(tempBitmap);
                imageView.setTag(tempBitmap);
            }

            // A Label's images arrive later from the task. An object that is neither Bitmap nor
            // Label still produces an empty white entry.
            if (obj instanceof Label) {
                new PreTask(context, (Label) obj, dialogWidth, backImv, imageView, builder).execute();
            }

            rootView.addView(backImv);
            rootView.addView(imageView);
            linearLayout.addView(rootView);

            // Posted so the match runs after layout, when the views have their measured size.
            backImv.post(() -> CommonUtils.setImageMatchView(backImv));
            imageView.post(() -> CommonUtils.setImageMatchView(imageView));
            int finalIndex = index;
            rootView.setOnClickListener(v -> {
                // The position comes from the tag rather than the loop index, because label
                // bitmaps are appended in completion order. An entry whose task has not finished
                // has a null tag, so indexOf returns -1 and the click does nothing.
                int pos = mBitmapList.indexOf(imageView.getTag());
                if (pos >= 0) {
                    new PreviewScaleDialog(context).show(pos, mBitmapList);
                }
            });

            // 添加分割线
            LinearLayout lineLayout = new LinearLayout(context);
            lineLayout.setBackgroundColor(Color.LTGRAY);
            lineLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            linearLayout.addView(lineLayout);

            index++;
        }
        // Only created here; preview() shows it and then sizes its window.
        return builder.create();
    }

    /**
     * 解析份数，超出int范围的值按超过上限999处理
     */
    private static int parseCount(String str) {
        // parseInt throws for empty text, non-digits and values outside int range, and all of
        // these map to 1000, which callers clamp to 999: "99999999999" prints 999.
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            return 1000;
        }
    }

    /**
     * Renders one Label in doInBackground into the three bitmap fields, then onPostExecute on the
     * UI thread applies them to the views and the shared dialog state.
     */
    private class PreTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private Label label;
        private int dialogWidth;

        private ImageView backImv;
        private ImageView imageView;
        private AlertDialog.Builder builder;
        /**
         * Captured at construction, so it equals the serial of the preview() call that built this
         * task.
         */
        private final int serial = previewSerial;

        private PreTask(Context context, Label label, int dialogWidth, ImageView backImv, ImageView imageView, AlertDialog.Builder builder) {
            this.context = context;
            this.label = label;
            this.dialogWidth = dialogWidth;
            this.backImv = backImv;
            this.imageView = imageView;
            this.builder = builder;
        }


        /**
         * tmpBt is the full-size render, newTmpBt is its scaled copy, and backTmp is the scaled
         * background graphic.
         */
        Bitmap tmpBt;
        Bitmap newTmpBt;
        Bitmap backTmp;

        @Override
        protected String doInBackground(String... strings) {
            // Labels are always rendered at the Dots8 density.
            float dpiType = WwCommon.DPIDots.Dots8.getValue();
            Label tempLabel = new Label();
            // When the preview does not follow paper direction, a copy with orientation forced to
            // Oritention0 is rendered, so the label is not rotated and the caller's Label keeps
            // its own orientation. Only the listed fields are copied; the rest keep Label()
            // defaults, and blocks and the map are shared references.
            if (!WwPrintUtils.previewFollowPaperDirection) {
                tempLabel.oritention = WwCommon.Oritention.Oritention0;
                tempLabel.labelWidth = label.labelWidth;
                tempLabel.labelHeight = label.labelHeight;
                tempLabel.context = label.context;
                tempLabel.previewGraphicName = label.previewGraphicName;
                tempLabel.isBackground = label.isBackground;
                tempLabel.rfid = label.rfid;
                tempLabel.rfidStorageLocation = label.rfidStorageLocation;
                tempLabel.rfidStorageByteType = label.rfidStorageByteType;
                tempLabel.ddfGap = label.ddfGap;
                tempLabel.labelType = label.labelType;
                tempLabel.cutOption = label.cutOption;
                tempLabel.detectionTypeKey = label.detectionTypeKey;
                tempLabel.labelExtInfoMap = label.labelExtInfoMap;
                tempLabel.blocks = label.blocks;
                tempLabel.textNeedFontBlocks = label.textNeedFontBlocks;
            } else {
                // Otherwise the label is rendered with its own orientation.
                tempLabel = label;
            }
            tmpBt = BitmapUtils.createLabelBitmap(tempLabel, dpiType, WwPrintUtils.ifDebug, true);
            if (tmpBt == null) {
                System.out.println("Bitmap为空，无法预览");
                // Returning early leaves newTmpBt and backTmp null; onPostExecute still reveals
                // the count controls and title.
                return null;
            }
            // 压缩
            float scalePercent;
            // Scales to fit dialogWidth - 80 and never upscales. With a width of 918 and a 1200 px
            // bitmap the factor is 838/1200 ≈ 0.698; with a 600 px bitmap the ratio is about
            // 1.397, so the factor is 1.0.
            if ((dialogWidth - 80) * 1.0f / (tmpBt.getWidth()) > 1) {
                scalePercent = 1.0f;
            } else {
                scalePercent = (dialogWidth - 80) * 1.0f / (tmpBt.getWidth());
            }
            newTmpBt = BitmapUtils.compressBitmap(tmpBt, scalePercent);

            // The background named by previewGraphicName is scaled by the same factor so that it
            // lines up with the label.
            backTmp = BitmapUtils.invokeResouceBitmap(context, tempLabel.previewGraphicName);
            backTmp = BitmapUtils.compressBitmap(backTmp, scalePercent * 1.0f);
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // 显示背景图片
            if (backTmp != null) {
                // Rotated only in this mode, because the label was then rendered in its own
                // orientation; in the other mode both stay unrotated.
                if (WwPrintUtils.previewFollowPaperDirection) {
                    // 旋转图片
                    backTmp = CanvasUtils.rotateBitmap(backTmp, label.oritention.getValue());
                }
                backImv.setImageBitmap(backTmp);
                backImv.post(() -> CommonUtils.setImageMatchView(backImv));
            }
            // 显示标签图片
            if (tmpBt != null) {
                imageView.setImageBitmap(newTmpBt);
                imageView.post(() -> CommonUtils.setImageMatchView(imageView));
            }

            // 合成背景与标签图片，供放大预览使用
            if (backTmp != null || newTmpBt != null) {
                // The canvas takes the larger size in each dimension and both images are centred.
                // For a 800x400 background and a 700x500 label the canvas is 800x500, the label is
                // drawn at x = 50 and the background at y = 50.
                int backWidth = backTmp != null ? backTmp.getWidth() : 0;
                int backHeight = backTmp != null ? backTmp.getHeight() : 0;
                int bmpWidth = newTmpBt != null ? newTmpBt.getWidth() : 0;
                int bmpHeight = newTmpBt != null ? newTmpBt.getHeight() : 0;
                int width = Math.max(backWidth, bmpWidth);
                int height = Math.max(backHeight, bmpHeight);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                if (backTmp != null) {
                    canvas.drawBitmap(backTmp, (width - backTmp.getWidth()) / 2.0f, (height - backTmp.getHeight()) / 2.0f, new Paint());
                }
                if (newTmpBt != null) {
                    canvas.drawBitmap(newTmpBt, (width - newTmpBt.getWidth()) / 2.0f, (height - newTmpBt.getHeight()) / 2.0f, new Paint());
                }
                // Appended when this task finishes, so label bitmaps sit in mBitmapList in finish
                // order; the tag ties this entry to its own composite.
                mBitmapList.add(bitmap);
                imageView.setTag(bitmap);
            }

            // 是否显示打印张数编辑框
            if (WwPrintUtils.ifShowPrintCountEdit) {
                buttonMus.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.VISIBLE);
            }
            // 添加标题到Dialog
            String titleStr = "";
            // Requires a non-null labelExtInfoMap. Only a String value is used as the title.
            Object labelExtInfoTitle = label.labelExtInfoMap.get(WwCommon.MapKey.LabelTitle.getValue());
            if (labelExtInfoTitle instanceof String) {
                titleStr = (String) labelExtInfoTitle;
            }
            // Only the first title to arrive is shown, because later tasks find the title view
            // already filled.
            if (!TextUtils.isEmpty(titleStr) && TextUtils.isEmpty(titleView.getText())) {
                titleView.setText(titleStr);
                titleView.setVisibility(View.VISIBLE);
            }
            // Everything above still runs for a task from an earlier preview; only the print
            // restriction is guarded by the serial.
            if (serial != previewSerial) {
                return;
            }
            // 是否存在打印限制
            Object dissablePrintObj = label.labelExtInfoMap.get(WwCommon.MapKey.DissablePrint.getValue());
            Object dissablePrintReasonObj = label.labelExtInfoMap.get(WwCommon.MapKey.DissablePrintReason.getValue());
            // Every finished label task of the current preview overwrites this flag and reasonStr, so the label whose
            // task finishes last decides. A missing or non-Boolean entry counts as false.
            disablePrint = dissablePrintObj instanceof Boolean && (Boolean) dissablePrintObj;
            reasonStr = dissablePrintReasonObj instanceof String ? (String) dissablePrintReasonObj : "";
        }
    }
}
