/*
 * Builds an alert dialog with three number pickers for days (0–30), hours (0–23) and minutes
 * (0–59), inflated from a layout in the Builder constructor. Callers may preset each picker, then
 * setOnTimeSetListener adds an OK button that reports the pickers' values when it is pressed.
 * Cancel only dismisses, and setCancelable(false) stops the back button from closing the dialog.
 */
package com.calbelix.mobileiq.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

import com.calbelix.mobileiq.R;

public class TimePickerDialog extends AlertDialog {
    protected TimePickerDialog(Context context) {
        super(context);
    }

    protected TimePickerDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected TimePickerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder extends AlertDialog.Builder {
        private static final int layoutId = R.layout.settings_dialog_time_picker;
        private NumberPicker dayPicker;
        private NumberPicker hourPicker;
        private NumberPicker minutePicker;

        public Builder(Context context) {
            super(context);
            // The pickers are created here, so setDay, setHour and setMinute work right after
            // construction.
            initView();
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
            initView();
        }

        private void initView() {
            View contentView = View.inflate(getContext(), layoutId, null);
            dayPicker = createPicker(contentView, R.id.days, 31);
            hourPicker = createPicker(contentView, R.id.hours, 24);
            minutePicker = createPicker(contentView, R.id.minutes, 60);

            setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
                .setView(contentView)
                .setCancelable(false)
                .setTitle(R.string.choose_time_period);
        }

        /**
         * Uses maxValue as a count: the picker range is 0..maxValue-1, and the label array has
         * exactly that many entries, one per index.
         */
        private NumberPicker createPicker(View contentView, int id, int maxValue) {
            NumberPicker numberPicker = (NumberPicker) contentView.findViewById(id);
            numberPicker.setDisplayedValues(buildDisplayedValues(maxValue));
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(maxValue - 1);
            return numberPicker;
        }

        private String[] buildDisplayedValues(int maxValue) {
            String[] displayedValues = new String[maxValue];
            // Post-decrement fills from the top down: for 3 it writes [2]="2", [1]="1", [0]="0"
            // and stops when maxValue reaches 0; a count of 0 yields an empty array.
            while (maxValue-- > 0) {
                displayedValues[maxValue] = "" + maxValue;
            }
            return displayedValues;
        }

        public Builder setDay(int day) {
            dayPicker.setValue(day);
            return this;
        }

        public Builder setHour(int hour) {
            hourPicker.setValue(hour);
            return this;
        }

        public Builder setMinute(int minute) {
            minutePicker.setValue(minute);
            return this;
        }

        public interface OnTimeSetListener {
            void onTimeSet(DialogInterface dialog, int day, int hour, int minute);
        }

        /**
         * Returns the base builder type, so chaining setDay and the like after it needs a cast. A
         * null listener still adds an OK button, which then just closes the dialog.
         */
        public AlertDialog.Builder setOnTimeSetListener(final OnTimeSetListener listener) {
            setPositiveButton(R.string.ok, listener == null ? null : new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // Reads the pickers at click time, so the user's final choice is reported
                        // rather than the preset.
                        listener.onTimeSet(dialog, dayPicker.getValue(), hourPicker.getValue(), minutePicker.getValue());
                    }
                }
            });
            return this;
        }
    }
}
