/*
 * Shows a centred popup with a text field and title, cancel and confirm buttons, dimming the
 * activity behind it. The constructor inflates the layout and builds the PopupWindow once. show
 * dims the screen and displays the popup, and the dismiss listener removes the dim and clears the
 * text. Confirm with non-empty trimmed text calls the OnSelectFileClick callback, which can read
 * getInputString before the popup closes.
 */
package com.zenritor.network.sdk.web;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.zenritor.network.sdk.R;
import com.zenritor.network.sdk.util.ToastUtils;

public class InputWindow implements View.OnClickListener {
    private Activity mActivity;
    private EditText editInput;
    private PopupWindow window;
    private View bottomView;
    private OnSelectFileClick click;

    public InputWindow(Activity context, View view, OnSelectFileClick click) {
        mActivity = context;
        bottomView = view;
        this.click = click;
        init();
    }

    private void init() {
        View popupView = View.inflate(mActivity, R.layout.popup_input_userinfo, null);
        editInput = (EditText) popupView.findViewById(R.id.edit_input);
        popupView.findViewById(R.id.text_title).setOnClickListener(this);
        popupView.findViewById(R.id.text_cancel).setOnClickListener(this);
        popupView.findViewById(R.id.text_confirm).setOnClickListener(this);
        // The width is the screen width minus 100 px, so a 1080-pixel screen gives 980; the height
        // follows the content.
        window = new PopupWindow(popupView, getScreenWidth(mActivity) - 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Focusable lets the EditText receive keyboard input, and ADJUST_RESIZE lets the popup
        // resize when the keyboard shows.
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.update();
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // This runs on every dismissal, including an outside tap, so the dim is undone and
                // the next show starts with an empty field.
                setBackgroundAlpha(1.0f);
                editInput.setText("");
            }
        });
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    protected void setBackgroundAlpha(float bgAlpha) {
        // Changes the alpha of the whole activity window: 0.5 on show and 1.0 on dismiss.
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        mActivity.getWindow().setAttributes(lp);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    void show() {
        setBackgroundAlpha(0.5f);
        window.showAtLocation(bottomView, Gravity.CENTER, 0, 0);
    }

    private void disMiss() {
        window.dismiss();
    }

    String getInputString() {
        return editInput.getText().toString().trim();
    }

    @Override
    public void onClick(View v) {
        // An empty confirm shows a toast and returns before disMiss, so the popup stays open.
        // Title and cancel clicks fall through to dismissal.
        if (v.getId() == R.id.text_confirm) {
            //确定
            if (getInputString().length() <= 0) {
                ToastUtils.showToast("替换网址不能为空");
                return;
            } else {
                // The callback runs before dismissal, while the text is still in the field,
                // because the dismiss listener clears it.
                click.onClick(this, v);
            }
        }
        disMiss();
    }

    public interface OnSelectFileClick {
        void onClick(InputWindow window, View view);
    }

    private static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }
}
