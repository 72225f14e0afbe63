/*
 * Letterboxes video inside the player's TextureView. Whenever the video size changes, it fits the
 * video's aspect ratio within the parent view's bounds and centres the result with a transform
 * matrix.
 */
package app.player;

import android.graphics.Matrix;
import android.view.ViewGroup;

import com.google.android.exoplayer2.video.VideoListener;

public class VideoSizeListener implements VideoListener {
    public final ExoVideoPlayer player;

    public VideoSizeListener(ExoVideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {


        if (player.textureView != null) {
            // Obtain view size
            if (player.textureView.getParent() == null)
                return;
            int viewWidth = ((ViewGroup) player.textureView.getParent()).getWidth();
            int viewHeight = ((ViewGroup) player.textureView.getParent()).getHeight();

            // Obtain video size and scale to fit view size
            float scaleX;
            float scaleY;
            // This is the height-to-width ratio of the video; a 1920x1080 video gives 0.5625.
            float ratio = height / (float) width;

            // In a 1080x1920 portrait parent, 1920 > 1080 * 0.5625 = 607.5, so the video fills the
            // width and the frame becomes 1080x607.5.
            if (viewHeight > viewWidth * ratio) {
                // limited by narrow width; restrict height
                scaleX = viewWidth;
                scaleY = viewWidth * ratio;
            } else {
                // limited by short height; restrict width
                scaleX = viewHeight / ratio;
                scaleY = viewHeight;
            }

            // These offsets centre the scaled frame; in that example left = 0 and top = (1920 -
            // 607.5) / 2 = 656.25.
            float left = (viewWidth - scaleX) / 2;
            float top = (viewHeight - scaleY) / 2;

            // Set transform
            Matrix matrix = new Matrix();
            player.textureView.getTransform(matrix);
            // The scale factors are fractions of the parent's size, and setScale replaces the
            // matrix that getTransform just loaded.
            matrix.setScale(scaleX / viewWidth, scaleY / viewHeight);
            matrix.postTranslate(left, top);

            player.textureView.setTransform(matrix);
        }

    }
}
