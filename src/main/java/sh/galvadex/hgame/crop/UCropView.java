/*
 * The crop screen's image view: the image fitted into the view, a crop frame of the given aspect
 * ratio that the player drags (and, in free-style mode, resizes by a corner), the dimmed area around
 * it, the frame and its grid. crop() cuts the framed part out of the image.
 */
package sh.galvadex.hgame.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

class UCropView extends View {
    private static final float MIN_FRAME = 48;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint dimPaint = new Paint();
    private final RectF imageRect = new RectF();
    private final RectF frame = new RectF();
    private final Path dimPath = new Path();
    private Bitmap bitmap;
    private float ratio = 1;
    private boolean circle;
    private boolean showFrame = true;
    private boolean showGrid = true;
    private boolean freeStyle;
    private float lastX;
    private float lastY;
    private boolean resizing;

    UCropView(Context context) {
        super(context);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(4);
        gridPaint.setColor(0x80FFFFFF);
        gridPaint.setStrokeWidth(2);
        dimPaint.setColor(0x8C000000);
    }

    void setup(Bitmap bitmap, float ratio, boolean circle, boolean showFrame, boolean showGrid, boolean freeStyle) {
        this.bitmap = bitmap;
        this.ratio = ratio > 0 ? ratio : 1;
        this.circle = circle;
        this.showFrame = showFrame;
        this.showGrid = showGrid;
        this.freeStyle = freeStyle;
        layoutFrame(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutFrame(w, h);
    }

    /** The image fitted and centred in the view; the largest frame of the ratio centred on it. */
    private void layoutFrame(int w, int h) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return;
        }
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        float iw = bitmap.getWidth() * scale;
        float ih = bitmap.getHeight() * scale;
        imageRect.set((w - iw) / 2, (h - ih) / 2, (w + iw) / 2, (h + ih) / 2);
        float fw = Math.min(iw, ih * ratio);
        float fh = fw / ratio;
        frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2, imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, imageRect, null);
        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circle) {
            dimPath.addOval(frame, Path.Direction.CW);
        } else {
            dimPath.addRect(frame, Path.Direction.CW);
        }
        canvas.drawPath(dimPath, dimPaint);
        if (showGrid) {
            for (int i = 1; i < 3; i++) {
                float x = frame.left + frame.width() * i / 3;
                float y = frame.top + frame.height() * i / 3;
                canvas.drawLine(x, frame.top, x, frame.bottom, gridPaint);
                canvas.drawLine(frame.left, y, frame.right, y, gridPaint);
            }
        }
        if (showFrame) {
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resizing = freeStyle && Math.hypot(x - frame.right, y - frame.bottom) < MIN_FRAME;
                break;
            case MotionEvent.ACTION_MOVE:
                if (resizing) {
                    float w = Math.max(MIN_FRAME, Math.min(frame.width() + x - lastX, Math.min(imageRect.right - frame.left,
                            (imageRect.bottom - frame.top) * ratio)));
                    frame.right = frame.left + w;
                    frame.bottom = frame.top + w / ratio;
                } else {
                    float dx = Math.max(imageRect.left - frame.left, Math.min(x - lastX, imageRect.right - frame.right));
                    float dy = Math.max(imageRect.top - frame.top, Math.min(y - lastY, imageRect.bottom - frame.bottom));
                    frame.offset(dx, dy);
                }
                invalidate();
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /** The framed part of the image, at most maxWidth x maxHeight, in the frame's aspect ratio. */
    Bitmap crop(int maxWidth, int maxHeight) {
        float scale = bitmap.getWidth() / imageRect.width();
        int left = Math.max(0, Math.round((frame.left - imageRect.left) * scale));
        int top = Math.max(0, Math.round((frame.top - imageRect.top) * scale));
        int width = Math.min(Math.round(frame.width() * scale), bitmap.getWidth() - left);
        int height = Math.round(width / ratio);
        if (top + height > bitmap.getHeight()) {
            height = bitmap.getHeight() - top;
            width = Math.round(height * ratio);
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, width, height);
        float down = Math.min(1f, Math.min((float) maxWidth / width, (float) maxHeight / height));
        if (down < 1f) {
            int w = Math.round(width * down);
            cropped = Bitmap.createScaledBitmap(cropped, w, Math.round(w / ratio), true);
        }
        return cropped;
    }
}
