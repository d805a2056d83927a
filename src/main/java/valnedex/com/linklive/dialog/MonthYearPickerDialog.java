/*
 * DialogFragment that builds an AlertDialog with two side-by-side NumberPickers, one for the year
 * and one for the month. When OK is pressed it reports the choice through a
 * DatePickerDialog.OnDateSetListener. Cancel only dismisses, and without a listener OK simply
 * closes the dialog.
 */
package valnedex.com.linklive.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * 选择年月，回调中的month为1到12，dayOfMonth固定为1
 */
public class MonthYearPickerDialog extends DialogFragment {

    /**
     * Not stored in the arguments, so a fragment the system recreates has no listener until
     * setListener is called again.
     */
    private DatePickerDialog.OnDateSetListener mListener;

    public MonthYearPickerDialog() {
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar now = Calendar.getInstance();
        NumberPicker yearPicker = new NumberPicker(getActivity());
        // If the current year is Y, the picker offers Y-10 through Y, eleven values, and starts on
        // Y.
        yearPicker.setMinValue(now.get(Calendar.YEAR) - 10);
        yearPicker.setMaxValue(now.get(Calendar.YEAR));
        yearPicker.setValue(now.get(Calendar.YEAR));
        NumberPicker monthPicker = new NumberPicker(getActivity());
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        // Calendar.MONTH is zero-based, so adding 1 maps it onto the picker's 1 to 12 range.
        monthPicker.setValue(now.get(Calendar.MONTH) + 1);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(yearPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(monthPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        return new AlertDialog.Builder(getActivity())
                .setTitle("选择月份")
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (mListener != null) {
                        // The DatePicker argument is null, so listeners must not use their view
                        // parameter.
                        mListener.onDateSet(null, yearPicker.getValue(), monthPicker.getValue(), 1);
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
