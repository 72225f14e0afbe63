/*
 * Virtual-view cell that shows a single-line text field and ties it to a Tangram card. Parsed
 * attributes set the text, hint, colours, size and gravity, the id of the card to update, and two
 * action strings. onParseValueFinished applies them to the editor, attaches this cell as text
 * watcher and editor-action listener, and posts a focus request. Each text change copies the text
 * into the bound card and its first cell and dispatches the change action. An editor action or key
 * event dispatches the enter action with the current text injected into its extras.
 */
package app.tangram.view.widget;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.tangram.loader.EngineHolder;

import com.tmall.wireless.tangram.dataparser.concrete.Card;
import com.libra.Utils;
import com.libra.expr.common.StringSupport;
import com.tmall.wireless.vaf.framework.VafContext;
import com.tmall.wireless.vaf.virtualview.core.ViewBase;
import com.tmall.wireless.vaf.virtualview.core.ViewCache;

import org.json.JSONObject;

public class EditTextCell extends ViewBase implements TextWatcher, TextView.OnEditorActionListener {
    /**
     * Id of the card whose extras receive the typed text; the card is looked up through the engine
     * on each change.
     */
    public String bindId;
    public int bindIdId;
    /**
     * Plain text value for the editor; it is set only through the literal text key in
     * setAttribute.
     */
    public String text;

    public String hint;
    public int hintId;

    public int hintColorId;
    public String hintTextColor;

    public String gravity;
    public int gravityId;
    /**
     * Zero until set; values of zero or below leave the editor's text size unchanged.
     */
    public float textSize;
    public int textSizeId;
    public String textColor;
    public int textColorId;
    /**
     * Dispatched on every text change when non-null and non-empty.
     */
    public String actionChanged;
    public int actionChangedId;
    /**
     * Dispatched on an editor action after its extras placeholder is rewritten with the typed
     * text.
     */
    public String actionOnEnter;
    public int actionOnEnterId;

    /**
     * EditText
     */
    public SingleLineEditText editText;

    /**
     * Engine service taken from the view context. It may be null, and both text handlers check it
     * before use.
     */
    public EngineHolder service;

    public EditTextCell(VafContext context, ViewCache cache) {
        super(context, cache);
        this.service = (EngineHolder) this.mContext.getService(EngineHolder.class);
        this.editText = new SingleLineEditText(context.forViewConstruction());
        StringSupport stringLoader = context.getStringLoader();
        this.bindIdId = stringLoader.getStringId("bindId", false);
        // The id for "text" is requested but not stored; setAttribute matches that attribute
        // against its literal key instead.
        stringLoader.getStringId("text", false);
        this.hintId = stringLoader.getStringId("textHint", false);
        this.textColorId = stringLoader.getStringId("editTextColor", false);
        this.hintColorId = stringLoader.getStringId("textHintColor", false);
        this.textSizeId = stringLoader.getStringId("editTextSize", false);
        this.gravityId = stringLoader.getStringId("editGravity", false);
        this.actionChangedId = stringLoader.getStringId("actionChanged", false);
        this.actionOnEnterId = stringLoader.getStringId("actionOnEnter", false);
    }

    @Override
    public void comLayout(int l, int t, int r, int b) {
        super.comLayout(l, t, r, b);
        this.editText.comLayout(l, t, r, b);
    }

    @Override
    public int getComMeasuredHeight() {
        return this.editText.getComMeasuredHeight();
    }

    @Override
    public int getComMeasuredWidth() {
        return this.editText.getComMeasuredWidth();
    }

    @Override
    public View getNativeView() {
        return this.editText;
    }

    @Override
    public void onComLayout(boolean changed, int l, int t, int r, int b) {
        this.editText.onComLayout(changed, l, t, r, b);
    }

    @Override
    public void onComMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.editText.onComMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The non-short-circuit | evaluates every operand, but each operand that reads event
        // checks for null itself. Any match consumes the action by returning true, even when
        // nothing is dispatched.
        if (actionId == 5
                | actionId == 6
                | actionId == 2
                | actionId == 3
                | actionId == 4
                | (event != null && event.getAction() == 0)
                | (event != null && event.getAction() == 66)) {

            if (this.service != null) {
                this.service.engine.engine.findCardById(this.bindId);
                if (this.actionOnEnter != null) {
                    // put the entered text into the extras of the enter action
                    String action = this.actionOnEnter.replace("a.value.extras = {};",
                            "a.value.extras = {\"text\":" + JSONObject.quote(this.editText.getText().toString()) + "} ;");
                    // For example, with an action containing exactly "a.value.extras = {};" and
                    // typed text say "hi", the result holds a.value.extras = {"text":"say \"hi\""}
                    // ;. If that marker is not present verbatim, the action is dispatched
                    // unchanged.
                    this.service.engine.dispatchAction(action);
                }
            }
            return true;
        }

        return false;
    }

    @Override
    public void onParseValueFinished() {
        super.onParseValueFinished();
        // This runs on every parse, so a reused cell shows the newly bound text; a null text
        // leaves the field empty.
        this.editText.setText(this.text);
        if (this.hint != null) {
            this.editText.setHint(this.hint);
        }

        if (this.textSize > 0.0f) {
            // TextView.setTextSize(float) reads the value in scaled pixels.
            this.editText.setTextSize(this.textSize);
        }

        if (this.textColor != null) {
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse, such
            // as a hex value without its leading #.
            this.editText.setTextColor(Color.parseColor(this.textColor));
        }

        if (this.hintTextColor != null) {
            this.editText.setHintTextColor(Color.parseColor(this.hintTextColor));
        }

        // Only the exact value "center" is honoured, mapped to gravity 17; any other value leaves
        // the editor's gravity as it is.
        if (this.gravity != null && this.gravity.equals("center")) {
            this.editText.setGravity(17);
        }

        // Removing the watcher first keeps it registered only once when the same cell is parsed
        // again. addTextChangedListener alone would add a duplicate.
        this.editText.removeTextChangedListener(this);
        this.editText.addTextChangedListener(this);
        this.editText.setOnEditorActionListener(this);
        // Focus and the soft keyboard are deferred through post instead of being requested during
        // parsing; each parse queues a new request.
        this.editText.post(new FocusKeyboardRunnable(this.editText));
    }

    @Override
    public void reset() {
        super.reset();
        // Bound data is cleared after the base reset; the stored attribute values stay until they
        // are parsed again.
        this.mData = null;
    }

    @Override
    public boolean setAttribute(int key, float value) {
        // A numeric text size is stored directly; the string form goes through Float.parseFloat
        // below.
        if (key == this.textSizeId) {
            this.textSize = value;
            return true;
        }

        return super.setAttribute(key, value);
    }

    @Override
    public boolean setAttribute(int key, String value) {
        // 3556653 - id of the "text" attribute
        if (key == 3556653) {
            // An expression value, as judged by Utils.isEL, goes to the view cache under this key
            // with type 2 and leaves the field unchanged. Every string attribute below follows the
            // same pattern.
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, 3556653, value, 2);
            } else {
                this.text = value;
            }
            return true;
        } else if (key == this.hintId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.hintId, value, 2);
            } else {
                this.hint = value;
            }
            return true;
        } else if (key == this.gravityId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.gravityId, value, 2);
            } else {
                this.gravity = value;
            }
            return true;
        } else if (key == this.textColorId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.textColorId, value, 2);
            } else {
                this.textColor = value;
            }
            return true;
        } else if (key == this.hintColorId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.hintColorId, value, 2);
            } else {
                this.hintTextColor = value;
            }
            return true;
        } else if (key == this.textSizeId) {
            if (Utils.isEL(value)) {
                // The text size expression is cached with type 1, unlike the type 2 used for the
                // other attributes.
                this.mViewCache.put(this, this.textSizeId, value, 1);
            } else {
                // A non-numeric literal makes Float.parseFloat throw NumberFormatException out of
                // setAttribute.
                this.textSize = Float.parseFloat(value);
            }
            return true;
        } else if (key == this.bindIdId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.bindIdId, value, 2);
            } else {
                this.bindId = value;
            }
            return true;
        } else if (key == this.actionChangedId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.actionChangedId, value, 2);
            } else {
                this.actionChanged = value;
            }
            return true;
        } else if (key == this.actionOnEnterId) {
            if (Utils.isEL(value)) {
                this.mViewCache.put(this, this.actionOnEnterId, value, 2);
            } else {
                this.actionOnEnter = value;
            }
            return true;
        }

        return super.setAttribute(key, value);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // NoOp
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NoOp
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.equals("")) {
            return;
        }

        if (this.service != null) {
            // If no card matches bindId, card is null and the first put throws. The catch prints
            // it and skips the cell updates, but the change action below is still dispatched.
            Card card = this.service.engine.engine.findCardById(this.bindId);
            try {
                // The value stored is the editor's live Editable reference, not a String. The
                // invalidate flag is set on both the card and its first cell.
                card.extras.put("text", this.editText.getText());
                card.extras.put("_flag_invalidate_", true);
                // A card with no cells throws at get(0) after the card's own extras are already
                // updated; that exception is caught the same way.
                card.getCells().get(0).extras.put("text", this.editText.getText());
                card.getCells().get(0).extras.put("_flag_invalidate_", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A null or empty change action is skipped, so typing only updates the card's extras.
            if (this.actionChanged != null && this.actionChanged.length() > 0) {
                this.service.engine.dispatchAction(this.actionChanged);
            }
        }
    }

    /**
     * Factory the framework calls to create a new cell for each instance.
     */
    public static class Builder implements IBuilder {
        @Override
        public ViewBase build(VafContext context, ViewCache cache) {
            return new EditTextCell(context, cache);
        }
    }
}
