/*
 * A list row that inflates a status image, a name text and a detail text, and switches between
 * wait, checking, normal and abnormal looks. setStatus and setState change the image, its
 * visibility and the detail text, and the other setters write straight to the text views. Only the
 * AttributeSet constructor inflates the layout. On an instance made by the other constructor,
 * every method returns without effect, because each one acts only behind a null check on a view
 * field.
 */
package com.calbelix.mobileiq.app.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

/**
 * Customized view show diagnosis info.
 * 
 */
public class DiagnosisItem extends LinearLayout {
  /**
   * State codes accepted by setStatus; any other value leaves the row unchanged.
   */
  public static final int STATE_WAIT = 1;
  public static final int STATE_CHECKING = 2;
  public static final int STATE_NORMAL = 3;
  public static final int STATE_ABNORMAL = 4;

  private LinearLayout root = null;
  private ImageView statusImage = null;
  private TextView nameText = null;
  private TextView detailText = null;
  private ProgressBar progressBar = null;

  public DiagnosisItem(Context context, AttributeSet attrs) {
    super(context, attrs);

    // Passing this as the parent attaches the inflated layout to this LinearLayout and returns it,
    // so root is this view.
    root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.diagnosis_list_item, this);

    statusImage = (ImageView) root.findViewById(R.id.itemStatusImage);
    nameText = (TextView) root.findViewById(R.id.itemNameText);
    detailText = (TextView) root.findViewById(R.id.dgItemDetailText);
  }

  public DiagnosisItem(Context context, int style, int defStyle, int defStyleRes) {
    super(context);
  }

  /**
   * STATE_WAIT clears the image but keeps it visible and shows the waiting text. STATE_CHECKING
   * only hides the image and leaves the detail text as it was. The last two states set the
   * matching icon and text.
   */
  public void setStatus(int status) {
    switch (status) {
    case STATE_WAIT:
      if (statusImage != null) {
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageBitmap(null);
      }
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      if (detailText != null) {
        detailText.setText(R.string.dgns_wait_check);
      }
      break;
    case STATE_CHECKING:
      if (statusImage != null) {
        statusImage.setVisibility(View.GONE);
      }
      if (progressBar != null) {
        progressBar.setVisibility(View.VISIBLE);
      }
      break;
    case STATE_NORMAL:
      if (statusImage != null) {
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.icon_narmal);
        detailText.setText(R.string.dgns_normal);
      }
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      break;
    case STATE_ABNORMAL:
      if (statusImage != null) {
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.icon_innormal);
        detailText.setText(R.string.unnormal);
      }
      if (progressBar != null) {
        progressBar.setVisibility(View.GONE);
      }
      break;
    }
  }

  /**
   * Sets the same image and text as setStatus with STATE_NORMAL or STATE_ABNORMAL, without
   * touching any other view.
   */
  public void setState(boolean isOK) {
    if (isOK) {
      if (statusImage != null) {
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.icon_narmal);
        detailText.setText(R.string.dgns_normal);
      }
    } else {
      if (statusImage != null) {
        statusImage.setVisibility(View.VISIBLE);
        statusImage.setImageResource(R.drawable.icon_innormal);
        detailText.setText(R.string.unnormal);
      }
    }
  }

  public void setTitle(String title) {
    if (nameText != null) {
      nameText.setText(title);
    }
  }

  public void setDetailInfo(String info) {
    if (detailText != null) {
      detailText.setText(info);
    }
  }

  public void setDetailInfoColor(int color) {
    if (detailText != null) {
      detailText.setTextColor(color);
    }
  }

  /**
   * Only hides the image: passing true leaves it as it is. INVISIBLE keeps the image's space in
   * the layout, unlike the GONE used while checking.
   */
  public void setImageState(boolean isShow) {
    if (!isShow) {
      if (statusImage != null) {
        statusImage.setVisibility(View.INVISIBLE);
      }
    }
  }
}
