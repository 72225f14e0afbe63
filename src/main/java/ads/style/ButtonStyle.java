/*
 * Plain holder of button appearance per state: text size, text color, background and typeface for
 * the normal, pressed, focused and disabled states, plus a fallback background. It has no
 * behavior, so callers set and read its fields directly.
 */
package ads.style;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;

public class ButtonStyle {
    public float normalTextSize;
    public float pressedTextSize;
    public float focusedTextSize;
    public float disabledTextSize;

    public int normalTextColor;
    public int pressedTextColor;
    public int focusedTextColor;
    public int disabledTextColor;

    public ColorDrawable normalBackground;
    public ColorDrawable pressedBackground;
    public ColorDrawable focusedBackground;
    public ColorDrawable disabledBackground;
    public ColorDrawable fallbackBackground;

    public Typeface normalTypeface;
    public Typeface pressedTypeface;
    public Typeface focusedTypeface;
    public Typeface disabledTypeface;
}
