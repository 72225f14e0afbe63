/*
 * Runnable that focuses an EditText and asks the input method manager to show the soft keyboard
 * for it with the implicit flag.
 */
package app.tangram.view.widget;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class FocusKeyboardRunnable implements Runnable {
    public final EditText editText;

    public FocusKeyboardRunnable(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void run() {
        // Focus is requested before showSoftInput, so the keyboard request targets a focused
        // field.
        this.editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) this.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
