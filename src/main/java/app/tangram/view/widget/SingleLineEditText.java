/*
 * EditText with a transparent background, held to one line and given a "Done" action label. It
 * meets IView by forwarding each measure and layout call directly to the platform View.
 */
package app.tangram.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.EditText;

import com.tmall.wireless.vaf.virtualview.core.IView;

@SuppressLint({"AppCompatCustomView"})
public class SingleLineEditText extends EditText implements IView {
    public SingleLineEditText(Context context) {
        super(context);
        setupEditor();
    }

    // Public and called from the constructor; calling it again reapplies the same settings.
    public void setupEditor() {
        setBackgroundColor(0);
        setImeActionLabel("Done", 66);
        setLines(1);
        setMaxLines(1);
        setSingleLine(true);
    }

    // comLayout and onComLayout both place the view with layout, and the changed flag is ignored.
    @Override
    public void comLayout(int l, int t, int r, int b) {
        layout(l, t, r, b);
    }

    @Override
    public int getComMeasuredHeight() {
        return getMeasuredHeight();
    }

    @Override
    public int getComMeasuredWidth() {
        return getMeasuredWidth();
    }

    // measureComponent and onComMeasure both call measure, and the getComMeasured methods read its
    // result, so a measure must come before them.
    @Override
    public void measureComponent(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onComLayout(boolean changed, int l, int t, int r, int b) {
        layout(l, t, r, b);
    }

    @Override
    public void onComMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measure(widthMeasureSpec, heightMeasureSpec);
    }
}
