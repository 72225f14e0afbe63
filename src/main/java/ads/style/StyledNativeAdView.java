package ads.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.lang.ref.WeakReference;

import com.media.app.R;

/**
 * A Google native ad drawn in a template layout (gnt_small_template_view unless another is given,
 * gnt_medium_template_view for the "medium" native type). setNativeAd binds the ad's headline,
 * body, call to action and icon into the template's views and registers them with the template's
 * UnifiedNativeAdView; setStyles styles the call-to-action button per button state.
 */
public class StyledNativeAdView extends FrameLayout {
    /** The ad bound last; NativeAdLoader rebinds it instead of loading a new one. */
    public WeakReference<UnifiedNativeAd> nativeAdRef;

    private int templateRes;
    private UnifiedNativeAdView adView;
    private TextView headlineView;
    private TextView bodyView;
    private Button callToActionView;
    private ImageView iconView;
    private ButtonStyle styles;

    public StyledNativeAdView(Context context) {
        this(context, R.layout.gnt_small_template_view);
    }

    public StyledNativeAdView(Context context, int templateRes) {
        super(context);
        inflateTemplate(templateRes);
    }

    /** "medium" shows the template with the ad's media; any other type the small one. */
    public void setNativeType(String nativeType) {
        int res = "medium".equals(nativeType) ? R.layout.gnt_medium_template_view : R.layout.gnt_small_template_view;
        if (res == templateRes) {
            return;
        }
        inflateTemplate(res);
        if (styles != null) {
            setStyles(styles);
        }
        UnifiedNativeAd ad = nativeAdRef != null ? nativeAdRef.get() : null;
        if (ad != null) {
            setNativeAd(ad);
        }
    }

    /**
     * Styles the call-to-action button: a text colour and a background for each button state
     * that has one (the fallback background where a state has none), and the normal text size and
     * typeface. Unset values (0, null) leave the template's own.
     */
    public void setStyles(ButtonStyle styles) {
        this.styles = styles;
        Button button = callToActionView;
        if (button == null) {
            return;
        }
        if (styles.normalTextSize > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, styles.normalTextSize);
        }
        if (styles.normalTypeface != null) {
            button.setTypeface(styles.normalTypeface);
        }
        if (styles.normalTextColor != 0 || styles.pressedTextColor != 0 || styles.focusedTextColor != 0
                || styles.disabledTextColor != 0) {
            int normal = styles.normalTextColor != 0 ? styles.normalTextColor : button.getCurrentTextColor();
            button.setTextColor(new ColorStateList(
                    new int[][]{
                            {-android.R.attr.state_enabled},
                            {android.R.attr.state_pressed},
                            {android.R.attr.state_focused},
                            {}},
                    new int[]{
                            styles.disabledTextColor != 0 ? styles.disabledTextColor : normal,
                            styles.pressedTextColor != 0 ? styles.pressedTextColor : normal,
                            styles.focusedTextColor != 0 ? styles.focusedTextColor : normal,
                            normal}));
        }
        if (styles.normalBackground != null || styles.pressedBackground != null || styles.focusedBackground != null
                || styles.disabledBackground != null || styles.fallbackBackground != null) {
            StateListDrawable background = new StateListDrawable();
            addState(background, new int[]{-android.R.attr.state_enabled}, styles.disabledBackground);
            addState(background, new int[]{android.R.attr.state_pressed}, styles.pressedBackground);
            addState(background, new int[]{android.R.attr.state_focused}, styles.focusedBackground);
            addState(background, new int[]{}, styles.normalBackground != null ? styles.normalBackground : styles.fallbackBackground);
            button.setBackground(background);
        }
    }

    /** Binds ad into the template; null clears it. */
    public void setNativeAd(UnifiedNativeAd ad) {
        nativeAdRef = new WeakReference<>(ad);
        if (ad != null) {
            headlineView.setText(ad.getHeadline());
            bodyView.setText(ad.getBody());
            bodyView.setVisibility(ad.getBody() != null ? View.VISIBLE : View.GONE);
            callToActionView.setText(ad.getCallToAction());
            callToActionView.setVisibility(ad.getCallToAction() != null ? View.VISIBLE : View.INVISIBLE);
            NativeAd.Image icon = ad.getIcon();
            iconView.setImageDrawable(icon != null ? icon.getDrawable() : null);
            iconView.setVisibility(icon != null ? View.VISIBLE : View.GONE);
        }
        adView.setNativeAd(ad);
    }

    /** Destroys the bound ad and empties the template. */
    public void destroy() {
        UnifiedNativeAd ad = nativeAdRef != null ? nativeAdRef.get() : null;
        if (ad != null) {
            ad.destroy();
        }
        nativeAdRef = null;
        adView.destroy();
    }

    private void inflateTemplate(int res) {
        templateRes = res;
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(res, this, true);
        adView = findViewById(R.id.native_ad_view);
        headlineView = findViewById(R.id.primary);
        bodyView = findViewById(R.id.body);
        callToActionView = findViewById(R.id.cta);
        iconView = findViewById(R.id.icon);
        adView.setHeadlineView(headlineView);
        adView.setBodyView(bodyView);
        adView.setCallToActionView(callToActionView);
        adView.setIconView(iconView);
        MediaView mediaView = findViewById(R.id.media_view);
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }
    }

    private static void addState(StateListDrawable list, int[] state, ColorDrawable drawable) {
        if (drawable != null) {
            list.addState(state, drawable);
        }
    }
}
