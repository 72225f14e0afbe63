/*
 * Drawable that paints a bitmap as a rounded rectangle through a bitmap shader set on its own
 * paint. The shader's matrix is rebuilt on each bounds change so the bitmap stretches to fill the
 * bounds. draw then fills that rectangle with the shared paint.
 */
package app.tangram.view.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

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

        // The rectangle starts at the bitmap's pixel size from the origin; onBoundsChange fits it,
        // and the bitmap with it, to the drawable's bounds.
        this.bounds = new RectF(0, 0, w, h);

        // A negative radius means a default of 15% of the bitmap's shorter side, so a 200 by 100
        // bitmap gets 15. The radius is fixed here and is not rescaled when the bounds change.
        this.cornerRadius = cornerRadius < 0 ? Math.min(w, h) * 0.15f : cornerRadius;
    }

    @Override
    protected void onBoundsChange(Rect newBounds) {
        super.onBoundsChange(newBounds);
        Matrix matrix = new Matrix();
        // FILL scales each axis independently: a 200 by 100 bitmap in 400 by 400 bounds is scaled
        // by 2 in x and by 4 in y, changing its aspect ratio.
        matrix.setRectToRect(new RectF(0, 0, getBitmap().getWidth(), getBitmap().getHeight()), new RectF(newBounds), Matrix.ScaleToFit.FILL);
        shader.setLocalMatrix(matrix);
        bounds.set(newBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Only the rounded rectangle is drawn, since the base BitmapDrawable drawing is not
        // called. CLAMP repeats edge pixels wherever the rectangle goes past the mapped bitmap.
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
    }
}
