package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.appcompat.R;
import android.util.LayoutDirection;

/**
 * Draws the bars of the drawer toggle, which turn into an arrow as the progress goes from
 * {@code 0} to {@code 1}.
 */
public class DrawerArrowDrawable extends Drawable {

  /**
   * The 45 degree angle at which the arrow head bars meet the shaft; it is used in radians for cos
   * and sin.
   */
  private static final float ARROW_HEAD_ANGLE = (float) Math.toRadians(45);

  // the drawable size as requested during inflation
  private final int drawableSize;
  // The paint that will be used to draw
  private final Paint paint = new Paint();
  // The path that will be drawn
  private final Path path = new Path();

  // the middle bar length of the drawable
  private float barLength;
  // the length of the top and bottom arrow bars
  private float arrowHeadLength;
  // the length of the arrow shaft (the vertical bars after transformation)
  private float arrowShaftLength;
  // the size of the gap between the two arrow bars
  private float gapSize;
  // offset of the bar tips, derived from the stroke width
  private float barOffset;
  // the current progress of the animations
  private float progress;
  // whether the canvas rotates with the progress
  private boolean spin;
  // whether the arrow drawable should be mirrored
  private boolean mirror = false;
  // the direction of the arrow pointing
  private int direction = 2;

  public DrawerArrowDrawable(Context context) {
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeJoin(Paint.Join.MITER);
    paint.setStrokeCap(Paint.Cap.BUTT);
    paint.setAntiAlias(true);

    // read the DrawerArrowToggle style attributes
    TypedArray typedArray =
        context
            .getTheme()
            .obtainStyledAttributes(
                null,
                R.styleable.DrawerArrowToggle,
                R.attr.drawerArrowStyle,
                R.style.Base_Widget_AppCompat_DrawerArrowToggle);
    // These setters compare against the current paint and field state and only then invalidate, so
    // here they mostly just fill the fields. setThickness must run here because it also derives
    // barOffset.
    setColor(typedArray.getColor(R.styleable.DrawerArrowToggle_color, 0));
    setThickness(typedArray.getDimension(R.styleable.DrawerArrowToggle_thickness, 0));
    setSpin(typedArray.getBoolean(R.styleable.DrawerArrowToggle_spinBars, true));
    // The gap is rounded to whole pixels. The bar and arrow lengths below are rounded too, except
    // the shaft length.
    setGapSize(Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_gapBetweenBars, 0)));

    // get the sizes from the dimensions
    drawableSize = typedArray.getDimensionPixelSize(R.styleable.DrawerArrowToggle_drawableSize, 0);
    barLength = Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_barLength, 0));
    arrowHeadLength =
        Math.round(typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowHeadLength, 0));
    arrowShaftLength = typedArray.getDimension(R.styleable.DrawerArrowToggle_arrowShaftLength, 0);

    // The attribute array must be recycled once all values are read, and no value may be read from
    // it afterwards.
    typedArray.recycle();
  }

  /**
   * Linear interpolate between a and b with parameter t.
   */
  private static float lerp(float a, float b, float t) {
    // For t = 0 this gives a, and for t = 1 it gives b. For example, lerp(-180, 0, 0.5) = -90.
    return a + t * (b - a);
  }

  /**
   * Set the <strong>stroke size</strong> of the bars drawn in the center of the arrow.
   */
  public void setThickness(float thickness) {
    // Skipping an unchanged width also skips recomputing barOffset and redrawing.
    if (paint.getStrokeWidth() != thickness) {
      paint.setStrokeWidth(thickness);

      // barOffset = thickness / 2 * cos 45. For example, a thickness of 2 gives about 0.707.
      double theta = Math.cos(ARROW_HEAD_ANGLE);
      // the offset is half of the thickness times the cos of ARROW_HEAD_ANGLE
      barOffset = (float) ((thickness / 2f) * theta);

      invalidateSelf();
    }
  }

  /**
   * Set the <strong>color</strong> of the bars drawn in the center of the arrow.
   */
  public void setColor(int color) {
    if (color != paint.getColor()) {
      paint.setColor(color);

      invalidateSelf();
    }
  }

  /**
   * Set whether or not the bars should spin totally when going to whichever state.
   */
  public void setSpin(boolean spin) {
    if (this.spin != spin) {
      this.spin = spin;

      invalidateSelf();
    }
  }

  /**
   * Set the <strong>gap size</strong> between the two arrow bars.
   */
  public void setGapSize(float gapSize) {
    // The value is stored as given. Only the constructor rounds it.
    if (gapSize != this.gapSize) {
      this.gapSize = gapSize;

      invalidateSelf();
    }
  }

  /**
   * Set whether the spin direction of the bars should be mirrored.
   */
  public void setMirror(boolean mirror) {
    if (this.mirror != mirror) {
      this.mirror = mirror;

      invalidateSelf();
    }
  }

  /**
   * Sets the progress of overall animation.
   */
  public void setProgress(float progress) {
    // Progress is not clamped. Values outside 0..1 extrapolate every lerp in draw.
    if (this.progress != progress) {
      this.progress = progress;

      invalidateSelf();
    }
  }

  @Override
  public void draw(Canvas canvas) {
    Rect bounds = getBounds();
    final boolean rotated;
    switch (direction) {
      case 0:
        rotated = false;
        break;
      case 1:
        rotated = true;
        break;
      case 3:
        rotated = DrawableCompat.getLayoutDirection(this) == LayoutDirection.LTR;
        break;
      default:
        rotated = DrawableCompat.getLayoutDirection(this) == LayoutDirection.RTL;
        break;
    }
    // This is the hypotenuse of two head lengths at right angles, i.e. arrowHeadLength * sqrt 2.
    // For example, 8 gives about 11.31.
    float arrowSize = (float) Math.sqrt(2 * arrowHeadLength * arrowHeadLength);
    float middleBarSize = lerp(barLength, arrowSize, progress);
    float middleBarCut = lerp(barLength, arrowShaftLength, progress);
    // The tip inset grows from 0 to barOffset and is rounded to whole pixels, so the middle bar
    // shortens at both ends.
    float rotation = Math.round(lerp(0, barOffset, progress));
    float canvasRotate = lerp(0, ARROW_HEAD_ANGLE, progress);
    // When rotated the canvas turns from 0 to 180 degrees, otherwise from -180 to 0. Both ways end
    // half a turn from where they started.
    float canvasRotateEnd = lerp(rotated ? 0 : -180, rotated ? 180 : 0, progress);
    // These are the horizontal and vertical extents of a head bar tilted by canvasRotate, rounded
    // to pixels.
    float arrowWidth = Math.round(middleBarSize * Math.cos(canvasRotate));
    float arrowHeight = Math.round(middleBarSize * Math.sin(canvasRotate));

    // Reset the path that should be used for drawing.
    path.rewind();
    // The outer bars start a gap plus one stroke away from the middle bar and end at -barOffset,
    // where the head bars meet at the tip.
    final float sizeAfterWholeTransformation =
        lerp(gapSize + paint.getStrokeWidth(), -barOffset, progress);
    // This starts the bars left of the origin so they are centred on it after the canvas is
    // translated to centerX.
    final float bar3and1offset = -middleBarCut / 2f;

    // 1. Translate path to starting position
    path.moveTo(bar3and1offset + rotation, 0f);
    // 2. Draw first line of middle arrow part.
    path.rLineTo(middleBarCut - rotation * 2, 0);
    // 3. Move path to beginning of second line of middle arrow part.
    path.moveTo(bar3and1offset, sizeAfterWholeTransformation);
    // 4. Draw second line of middle arrow part.
    path.rLineTo(arrowWidth, arrowHeight);
    // 5. Move path to beginning of bottom arrow part
    path.moveTo(bar3and1offset, -sizeAfterWholeTransformation);
    // 6. Draw bottom arrow part.
    path.rLineTo(arrowWidth, -arrowHeight);
    // 7. Close path
    path.close();

    // Rotate the whole canvas if spinning, otherwise flip it when rotated
    canvas.save();
    float strokeSize = paint.getStrokeWidth();
    // The int cast and the integer division by 4 keep (canvasRotationHeight / 4) * 2 even. For
    // example, with height 24, stroke 2 and gap 3: 24 - 6 - 6 = 12, so vOffset = 3 + 3 + 6 = 12.
    int canvasRotationHeight = (int) (bounds.height() - 3 * strokeSize - gapSize * 2);
    float vOffset = strokeSize * 1.5f + gapSize + (canvasRotationHeight / 4) * 2;
    canvas.translate(bounds.centerX(), vOffset);
    if (spin) {
      // Mirroring swaps the spin direction only when it differs from rotated.
      canvas.rotate((rotated ^ mirror) ? -1 * canvasRotateEnd : canvasRotateEnd);
    } else if (rotated) {
      canvas.rotate(180f);
    }
    canvas.drawPath(path, paint);
    canvas.restore();
  }

  @Override
  public int getOpacity() {
    // Anti-aliased strokes leave partly covered pixels, so the drawable can never be reported as
    // opaque.
    return PixelFormat.TRANSLUCENT;
  }

  @Override
  public void setAlpha(int alpha) {
    if (alpha != paint.getAlpha()) {
      paint.setAlpha(alpha);

      invalidateSelf();
    }
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);

    invalidateSelf();
  }

  @Override
  public int getIntrinsicWidth() {
    return drawableSize;
  }

  @Override
  public int getIntrinsicHeight() {
    return drawableSize;
  }
}
