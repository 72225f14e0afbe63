package app.tangram.view.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * Draws a bitmap clipped to a rounded rectangle through a clamped shader on the drawable's own
 * paint.
 */
public class RoundedBitmapDrawable extends BitmapDrawable {
    public final BitmapShader shader;
    public final Paint paint;
    public final RectF bounds;
    public final float cornerRadius;

    public RoundedBitmapDrawable(Resources res, Bitmap bitmap, float cornerRadius) {
        super(res, bitmap);
        this.shader = new BitmapShader(getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Bitmap bm = getBitmap();
        paint = getPaint();
        paint.setAntiAlias(true);
        paint.setShader(shader);

        int w = bm.getWidth();
        int h = bm.getHeight();

        // The rectangle is fixed at the bitmap's pixel size from the origin.
        this.bounds = new RectF(0, 0, w, h);

        // A negative radius means 15% of the shorter side, for example 200x100 gives 15. Zero
        // gives square corners.
        this.cornerRadius = cornerRadius < 0 ? Math.min(w, h) * 0.15f : cornerRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
