/*
 * Formats each picker value by applying the stored format pattern with the picker's locale.
 */
package app.picker.scroll;

import live.coconut.sleeptimer.view.NumberPickerView;

public class NumberPickerFormatter implements NumberPickerView.Formatter {

    public final NumberPickerView pickerView;
    public final String format;
    public NumberPickerFormatter(NumberPickerView pickerView, String format) {
        this.pickerView = pickerView;
        this.format = format;
    }

    @Override
    public String format(int value) {
        return String.format(pickerView.locale, format, value);
    }

}
