/*
 * Builds a row with a text line and three buttons that act as a single-choice segment control.
 * createView inflates a fresh view each time, wires each button to selectSegment with its index
 * and fills the buttons list, which selectSegment and styleSegment then read by index. The row
 * keeps selectedIndex and labels across calls and restores them on each new view. The adapter
 * passed to the constructor is notified only from clicks on the row itself.
 */
package com.calbelix.mobileiq.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbelix.mobileiq.R;

import java.util.ArrayList;
import java.util.List;

public class SegmentItem implements ListItem {
    private static final String TAG = "SegmentListElement";
    private Button firstButton = null;
    private Button secondButton = null;
    private Button thirdButton = null;
    private TextView segmentText = null;
    /**
     * Filled by createView in button order and empty until then, so selectSegment and styleSegment
     * must not run with indexes 0 to 2 before the first createView.
     */
    private List<Button> buttons = null;
    /**
     * Fixed at three entries, one per button; setLabels overwrites them in place.
     */
    private String[] labels = null;
    private String text = "";
    private int selectedIndex = 0;
    private CustomerListAdapter adapter = null;
    private LinearLayout rootView = null;
    private String placeholder = "";

    public SegmentItem(CustomerListAdapter list) {
        super();
        buttons = new ArrayList<Button>();
        labels = new String[]{"","",""};
        this.adapter = list;
    }

    public boolean isSelectable() {
        return true;
    }

    public int getLayoutId() {
        return R.layout.list_segment_item;
    }

    /**
     * Set on the root view, so a click there passes the root as v; none of the three button
     * comparisons match it, which leaves only the adapter notification.
     */
    private View.OnClickListener segmentClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v == firstButton) {
                selectSegment(0);
            }
            if (v == secondButton) {
                selectSegment(1);
            }
            if (v == thirdButton) {
                selectSegment(2);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    };

    public View createView(LayoutInflater inflater, Context context, View view) {
        // Any earlier view is dropped, so the block below always runs and every call returns a
        // newly inflated view with new button listeners.
        if (this.rootView != null) {
            this.rootView = null;
        }
        if (this.rootView == null) {
            this.rootView = (LinearLayout) inflater.inflate(this.getLayoutId(), null);
            this.firstButton = (Button) this.rootView.findViewById(R.id.radio_segment_1);
            this.secondButton = (Button) this.rootView.findViewById(R.id.radio_segment_2);
            this.thirdButton = (Button) this.rootView.findViewById(R.id.radio_segment_3);
            this.segmentText = (TextView) this.rootView.findViewById(R.id.segment_text);

            // The button listeners set selectedIndex and restyle, but they do not notify the
            // adapter.
            this.firstButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedIndex = 0;
                    selectSegment(selectedIndex);
                }
            });
            this.secondButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedIndex = 1;
                    selectSegment(selectedIndex);
                }
            });
            this.thirdButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedIndex = 2;
                    selectSegment(selectedIndex);
                }
            });

            this.rootView.setOnClickListener(segmentClickListener);

            buttons.clear();
            buttons.add(this.firstButton);
            buttons.add(this.secondButton);
            buttons.add(this.thirdButton);

        }
        if (this.segmentText != null) {
            this.segmentText.setText(text);
        }
        // Only the selected button triggers styling here; styleSegment colours all three at once,
        // so the other two get their unselected look from the same call.
        for (int i = 0; i < buttons.size(); i++) {
            if (i < labels.length) {
                buttons.get(i).setText(labels[i]);
                if (selectedIndex == i) {
                    styleSegment(i);
                }
            }
        }
        return this.rootView;
    }

    /**
     * Copies position by position into the three-entry array: fewer labels leave the remaining
     * slots as they were, and more than three throws ArrayIndexOutOfBoundsException at index 3.
     */
    public void setLabels(String[] labelList) {
        for (int i = 0; i < labelList.length; i++) {
            labels[i] = labelList[i];
        }
    }

    /**
     * Styles first, then checks the range. An index such as 5 matches no case in styleSegment, so
     * nothing is restyled there; selectedIndex then falls back to 0 and only the first button's
     * background is set to focused.
     */
    public void selectSegment(int index) {
        selectedIndex = index;
        styleSegment(index);
        if ((index < 0 || index >= buttons.size()) && buttons.size() > 0) {
            selectedIndex = 0;
            buttons.get(0).setBackgroundResource(R.drawable.http_btn_focused);
        }
    }

    /**
     * Needs rootView for its resources and three entries in buttons; indexes other than 0, 1 and 2
     * change nothing.
     */
    public void styleSegment(int index) {
        switch (index) {
            case 0:
                buttons.get(0).setBackgroundResource(R.drawable.http_btn_focused);
                buttons.get(0).setTextColor(rootView.getResources().getColor(R.color.white));

                buttons.get(1).setBackgroundResource(R.drawable.mping_btn_unfocused);
                buttons.get(1).setTextColor(rootView.getResources().getColor(R.color.feedback_text));

                buttons.get(2).setBackgroundResource(R.drawable.ping_btn_unfocused);
                buttons.get(2).setTextColor(rootView.getResources().getColor(R.color.feedback_text));
                break;
            case 1:
                buttons.get(0).setBackgroundResource(R.drawable.http_btn_unfocused);
                buttons.get(0).setTextColor(rootView.getResources().getColor(R.color.feedback_text));

                buttons.get(1).setBackgroundResource(R.drawable.mping_btn_focused);
                buttons.get(1).setTextColor(rootView.getResources().getColor(R.color.white));

                buttons.get(2).setBackgroundResource(R.drawable.ping_btn_unfocused);
                buttons.get(2).setTextColor(rootView.getResources().getColor(R.color.feedback_text));
                break;
            case 2:
                buttons.get(0).setBackgroundResource(R.drawable.http_btn_unfocused);
                buttons.get(0).setTextColor(rootView.getResources().getColor(R.color.feedback_text));

                buttons.get(1).setBackgroundResource(R.drawable.mping_btn_unfocused);
                buttons.get(1).setTextColor(rootView.getResources().getColor(R.color.feedback_text));

                buttons.get(2).setBackgroundResource(R.drawable.ping_btn_focused);
                buttons.get(2).setTextColor(rootView.getResources().getColor(R.color.white));
                break;
        }
    }

    /**
     * Reads only the label array, so it works before any view exists; it returns an empty string
     * when selectedIndex is 3 or more.
     */
    public String getSelectedLabel() {
        return (selectedIndex < labels.length) ? labels[selectedIndex]:"";
    }

    public void setText2(String nText) {
        this.text = nText;
    }
}
