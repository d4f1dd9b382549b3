/*
 * Linear layout that paints a drawable over the system-window inset areas around its content.
 * fitSystemWindows stores the insets and turns drawing on only when a drawable was given. draw
 * then paints that drawable as four strips: full-width top and bottom bands, and left and right
 * bands between them. The drawable comes from the insetForeground attribute of the
 * ScrimInsetsFrameLayout styleable, and its callback is set only while attached.
 */
package com.mivorio.dev603083.app834863;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
  private Drawable scrimDrawable;

  private Rect insetRect;
  private Rect scrimBounds = new Rect();

  private InsetsCallback insetsCallback;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
    // Reads the same styleable as the frame layout variant, so both take the same insetForeground
    // attribute.
    final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (attributes == null) return;
    scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    attributes.recycle();

    // No drawing happens until insets arrive and fitSystemWindows decides.
    setWillNotDraw(true);
  }

  @Override
  protected boolean fitSystemWindows(Rect insets) {
    insetRect = new Rect(insets);
    setWillNotDraw(scrimDrawable == null);
    android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

    // Returning true marks the insets as consumed.
    return true;
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    int width = getWidth();
    int height = getHeight();

    if (insetRect != null && scrimDrawable != null) {
      final int restoreCount = canvas.save();
      // Shifting by the scroll offset keeps the strips fixed on screen while the content scrolls.
      canvas.translate(getScrollX(), getScrollY());

      // Top
      scrimBounds.set(0, 0, width, insetRect.top);
      // Example: for a 1080x1920 view with insets top 63, bottom 126 and left 0, the top strip
      // covers y 0 to 63, the bottom 1794 to 1920, and the sides 63 to 1794, so no corner is
      // painted twice.
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Bottom
      scrimBounds.set(0, height - insetRect.bottom, width, height);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Left
      scrimBounds.set(0, insetRect.top, insetRect.left, height - insetRect.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      // Right
      scrimBounds.set(width - insetRect.right, insetRect.top, width, height - insetRect.bottom);
      scrimDrawable.setBounds(scrimBounds);
      scrimDrawable.draw(canvas);

      canvas.restoreToCount(restoreCount);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (scrimDrawable != null) {
      // The callback lets the drawable ask this view to redraw; clearing it on detach drops the
      // drawable's reference.
      scrimDrawable.setCallback(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (scrimDrawable != null) {
      scrimDrawable.setCallback(null);
    }
  }

  public void setOnInsetsCallback(InsetsCallback insetsCallback) {
    this.insetsCallback = insetsCallback;
  }

  public static interface InsetsCallback {
  }
}
