/*
 * All three constructors chain down to the three-argument one, so a view made in code or inflated
 * from XML both get locale set. The locale is read once at construction; a later configuration
 * change does not update it unless the view is created again.
 */
package live.coconut.sleeptimer.view;

import android.content.Context;
import android.util.AttributeSet;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Locale;

/**
 * The sleep timer's wheel picker, on the number-picker library's NumberPicker. locale is the one
 * app.picker.scroll.NumberPickerFormatter formats the values with: the locale of the context's
 * configuration.
 */
public class NumberPickerView extends NumberPicker {
    public Locale locale;

    public NumberPickerView(Context context) {
        this(context, null);
    }

    public NumberPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NumberPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        locale = context.getResources().getConfiguration().locale;
    }
}
