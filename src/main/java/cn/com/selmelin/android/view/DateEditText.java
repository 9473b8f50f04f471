/*
 * EditText filled only through a DatePickerDialog: a tap opens the picker at the date already in
 * the field, and the chosen date is written back as eight digits in yyyyMMdd form.
 */
package cn.com.selmelin.android.view;

import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * 日期输入框：点击弹出日期选择，写入 yyyyMMdd
 */
public class DateEditText extends EditText {

    public DateEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not focusable, so a tap is delivered as a click instead of opening the keyboard, and
        // text cannot be typed.
        setFocusable(false);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                try {
                    // The default lenient parser is used; text that parses sets the picker's
                    // starting date, and anything else leaves the calendar at the current date.
                    c.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(getText().toString()));
                } catch (ParseException e) {
                    // 长期或空：从今天开始
                }
                new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        // DatePicker months are 0-based, hence m + 1; month index 0 with day 5
                        // gives ...0105.
                        setText(String.format(Locale.US, "%04d%02d%02d", y, m + 1, d));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
    }
}
