/*
 * Draws a bitmap scaled to cover its bounds, with the vertical crop offset chosen by focusY. The
 * matrix is rebuilt when bounds or focus change, and draw clips to the bounds so the overflow
 * stays hidden.
 */
package mh.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** 封面 Drawable：Center-Crop + 纵向焦点。
 *
 *  focusY ∈ [0,1] 决定裁切取哪一段：0=顶部贴齐、0.5=居中（默认，经典 center-crop）、
 *  1=底部贴齐。缩放永远按"铺满容器"，裁切的是另一维——这样任意比例输入都不留黑边。 */
public class CoverDrawable extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final Matrix matrix = new Matrix();
    private float focusY = 0.5f;

    public CoverDrawable(Bitmap b) { this.bitmap = b; }

    public void setFocusY(float v) {
        // Clamped so the offset never leaves the bitmap's overflow range.
        focusY = Math.max(0f, Math.min(1f, v));
        updateMatrix(getBounds());
        invalidateSelf();
    }

    @Override protected void onBoundsChange(Rect b) { updateMatrix(b); }

    /** 缩放到铺满，水平居中、纵向按 focusY 定位。 */
    private void updateMatrix(Rect b) {
        matrix.reset();
        // With no bitmap or empty bounds the matrix stays identity.
        if (bitmap == null || b.isEmpty()) return;
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        // The larger ratio covers both axes; e.g. 100x200 into 300x300 gives s = 3, height 600 and
        // a 300 overflow.
        float s = Math.max(b.width() / bw, b.height() / bh);
        float tx = b.left + (b.width() - bw * s) * 0.5f;
        // The overflow is negative, so focusY 0 aligns the top and 1 shifts by -300 to align the
        // bottom.
        float ty = b.top + (b.height() - bh * s) * focusY;
        matrix.setScale(s, s);
        matrix.postTranslate(tx, ty);
    }

    @Override public void draw(Canvas c) {
        if (bitmap == null || bitmap.isRecycled()) return;
        int save = c.save();
        c.clipRect(getBounds());               // 放大超出容器的部分裁掉
        c.drawBitmap(bitmap, matrix, paint);
        c.restoreToCount(save);
    }

    @Override public void setAlpha(int a) { paint.setAlpha(a); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf); invalidateSelf();
    }
    /**
     * Reported as translucent whatever the bitmap's pixels, since alpha and filters can change.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
