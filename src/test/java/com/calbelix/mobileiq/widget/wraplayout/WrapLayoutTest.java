package com.calbelix.mobileiq.widget.wraplayout;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speed-weight row: chips wrap into a new row when the next one does not fit. */
@RunWith(RobolectricTestRunner.class)
public class WrapLayoutTest {

    private View chip(WrapLayout parent) {
        View child = new View(RuntimeEnvironment.getApplication());
        parent.addView(child, new ViewGroup.LayoutParams(40, 20));
        return child;
    }

    @Test
    public void childrenWrapIntoRowsWithinThePadding() {
        WrapLayout layout = new WrapLayout(RuntimeEnvironment.getApplication());
        layout.setPadding(10, 5, 10, 5);
        View first = chip(layout);
        View gone = chip(layout);
        gone.setVisibility(View.GONE);
        View second = chip(layout);
        View third = chip(layout);

        // 120 wide less 20 of padding leaves room for two 40-wide chips in a row
        layout.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        assertEquals(5 + 20 + 20 + 5, layout.getMeasuredHeight());
        assertEquals(10, first.getLeft());
        assertEquals(50, second.getLeft());
        assertEquals(5, second.getTop());
        assertEquals(10, third.getLeft());
        assertEquals(25, third.getTop());
    }
}
