/*
 * Builds Drawables that paint a filled circle with white bold text centred on it, sized by
 * whatever bounds they are given at draw time. The builder-style calls only record a width and
 * height that every tile from this factory reports as its intrinsic size; beginConfig and
 * endConfig return the factory unchanged. Each tile owns two anti-aliased paints, and setAlpha and
 * setColorFilter apply to both, so the circle and the text fade and tint together.
 */
package app.letter;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Builds round tiles showing a short text, such as a contact's first letter.
 */
public class LetterTileFactory {

    /**
     * Both stay -1 until set, and Drawable treats -1 as having no intrinsic size.
     */
    private int width = -1, height = -1;

    public static LetterTileFactory builder() {
        return new LetterTileFactory();
    }

    public LetterTileFactory beginConfig() { return this; }

    public LetterTileFactory width(int width) {
        this.width = width;
        return this;
    }

    public LetterTileFactory height(int height) {
        this.height = height;
        return this;
    }

    public LetterTileFactory endConfig() { return this; }

    /**
     * Returns a tile: a filled circle of the given colour over its bounds, with the text centred
     * on it in white.
     */
    public Drawable build(String text, int color) {
        return new Tile(text, color);
    }

    /**
     * An inner, non-static class, so each tile reads the factory's width and height when asked,
     * not when built; later width or height calls change tiles already built.
     */
    private class Tile extends Drawable {
        private final String text;
        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Tile(String text, int color) {
            this.text = text;
            circlePaint.setColor(color);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect r = getBounds();
            float cx = r.exactCenterX();
            float cy = r.exactCenterY();
            // The radius is half the shorter side, so the circle always fits. For example, 80 by
            // 40 bounds give a radius of 20.
            canvas.drawCircle(cx, cy, Math.min(r.width(), r.height()) / 2f, circlePaint);
            // The text size is recomputed on every draw, so it follows changes to the bounds. It
            // is half the height, for example 40 for an 80-pixel tile.
            textPaint.setTextSize(r.height() / 2f);
            // Ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down until the glyphs' middle sits on cy. For example, ascent -30 and
            // descent 8 give a baseline of cy + 11.
            float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(text, cx, baseline, textPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
            textPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
            textPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The corners outside the circle are left unpainted, so the tile is never opaque.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public int getIntrinsicWidth() {
            return width;
        }

        @Override
        public int getIntrinsicHeight() {
            return height;
        }
    }
}
