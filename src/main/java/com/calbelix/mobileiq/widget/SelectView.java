/*
 * A selectable row that inflates its layout into itself and caches three child views and two
 * resolved colors in the constructor. setSelected keeps the built-in selected state and the
 * background and icon in step, while setText changes only the label.
 */
package com.calbelix.mobileiq.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

public class SelectView extends FrameLayout {
	private TextView nameText;
	private View selectedIcon;
	private View background;
	private int selectedColor;
	private int unselectedColor;
	public SelectView(Context context) {
		super(context);
		// inflate attaches the layout to this FrameLayout, so the findViewById lookups below
		// search its children.
		LayoutInflater.from(context).inflate(R.layout.speed_test_layout_speed_weight, this);
		nameText = (TextView) findViewById(R.id.tv_speed_weight_name);
		selectedIcon = findViewById(R.id.iv_speed_weight_selected);
		background = findViewById(R.id.layout_speed_weight_bg);
		selectedColor = context.getResources().getColor(R.color.light_red);
		unselectedColor = context.getResources().getColor(R.color.light_gray);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		// When selected, the background is light_red and the icon is shown; otherwise it is
		// light_gray and the icon is GONE, so it takes no layout space.
		background.setBackgroundColor(selected?selectedColor:unselectedColor);
		selectedIcon.setVisibility(selected?View.VISIBLE:View.GONE);
	}
	
	public void setText(CharSequence text) {
		nameText.setText(text);
	}

}
