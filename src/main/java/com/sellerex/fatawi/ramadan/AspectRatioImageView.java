package com.sellerex.fatawi.ramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An implementation of ImageView that adjusts its size to maintain an aspect-ratio.
 */
public class AspectRatioImageView extends ImageView {
  /* XML attributes */
  private final boolean adjustWidth;
  private final boolean adjustHeight;

  /* Reference view ID and width and height ratios. */
  private final int referenceViewId;
  private final double widthRatio;
  private final double heightRatio;

  /**
   * Create a new instance of this Android View.
   */
  public AspectRatioImageView(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);

    final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

    adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
    // Bit 1 of the flags enables width adjustment and bit 2 enables height adjustment, so a value
    // of 3 turns on both.
    adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);

    // NO_ID means no reference view was given, and onMeasure skips the lookup in that case.
    referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    a.recycle();
  }

  /**
   * @see android.widget.ImageView#onMeasure(int, int)
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Get the current size, and padding.
    final int pw = getPaddingLeft() + getPaddingRight();
    final int ph = getPaddingTop() + getPaddingBottom();
    double containerWidth = MeasureSpec.getSize(widthMeasureSpec) - pw;
    double containerHeight = MeasureSpec.getSize(heightMeasureSpec) - ph;

    // Get the size from the reference view if was specified.
    if ((referenceViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
      View refView = null;
      ViewParent view = getParent();
      // Only ancestors are searched, starting at the direct parent, so a sibling or child with the
      // ID is never found.
      while (view != null) {
        if (view instanceof View) {
          if (((View)view).getId() == referenceViewId) {
            refView = (View)view;
            break;
          }
        }

        view = view.getParent();
      }

      if (refView != null) {
        final ViewGroup.LayoutParams lp = refView.getLayoutParams();

        if (lp != null) {
          // A positive layout size wins over the measured size; MATCH_PARENT and WRAP_CONTENT are
          // negative, so they fall back to the last measured value. Example: width 400, ratio 0.5
          // and padding 20 give w2 = 180.
          double refWidth = (lp.width > 0 ? lp.width : refView.getMeasuredWidth());
          double w2 = (refWidth * widthRatio) - pw;

          double refHeight = (lp.height > 0 ? lp.height : refView.getMeasuredHeight());
          double h2 = (refHeight * heightRatio) - ph;

          // The reference can only shrink the available space, never grow it, and a non-positive
          // result is ignored.
          if ((w2 > 0) && (containerWidth > w2)) {
            containerWidth = w2;
          }

          if ((h2 > 0) && (containerHeight > h2)) {
            containerHeight = h2;
          }
        }
      }
    }

    final Drawable d = getDrawable();
    if (d != null) {
      // Ensure the aspect ratio is maintained.

      if (adjustWidth && adjustHeight) {
        double ww = d.getIntrinsicWidth();
        double hh = d.getIntrinsicHeight();
        if ((ww > 0) && (hh > 0)) {
          // The smaller scale factor makes the drawable fit both bounds. Example: a 300x200 space
          // and a 100x100 drawable give ratio 2, so 200x200 plus padding. Adding 0.5 before the
          // int cast rounds to the nearest pixel.
          final double ratio = Math.min(Math.abs(containerWidth / ww), Math.abs(containerHeight / hh));
          super.onMeasure(
                  MeasureSpec.makeMeasureSpec((int)((ww * ratio) + 0.5) + pw, MeasureSpec.EXACTLY),
                  MeasureSpec.makeMeasureSpec((int)((hh * ratio) + 0.5) + ph, MeasureSpec.EXACTLY));
        } else {
          // Can't calculate the aspect ratio so just call up the ladder.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustWidth) {
        double dw = d.getIntrinsicWidth();
        if (dw > 0) {
          // The width spec is kept and the height is the drawable's aspect applied to the
          // available width. Example: 300 wide and a 100x50 drawable give 150 plus vertical
          // padding.
          super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                  ((int)((d.getIntrinsicHeight() * containerWidth / dw) + 0.5) + ph), MeasureSpec.EXACTLY));
        } else {
          // Can't calculate the aspect ratio so just call up the ladder.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else if (adjustHeight) {
        double dh = d.getIntrinsicHeight();
        if (dh > 0) {
          // The height spec is kept and the width follows the drawable's aspect applied to the
          // available height, plus horizontal padding.
          super.onMeasure(MeasureSpec.makeMeasureSpec(
                  ((int)((d.getIntrinsicWidth() * containerHeight / dh) + 0.5) + pw), MeasureSpec.EXACTLY),
                  heightMeasureSpec);
        } else {
          // Can't calculate the aspect ratio so just call up the ladder.
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      // Otherwise just call up the ladder.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
