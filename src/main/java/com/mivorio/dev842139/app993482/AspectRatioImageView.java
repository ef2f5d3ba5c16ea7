/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. Layout attributes
 * choose which dimension is derived. onMeasure takes the content space from the incoming measure
 * specs minus padding and may cap it by a fraction of a chosen ancestor's size. It then hands
 * EXACTLY specs to ImageView's own measuring. With no drawable, or when the needed intrinsic
 * dimension is not positive, the incoming specs pass through unchanged.
 */
package com.mivorio.dev842139.app993482;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean adjustWidthToRatio;
    private final boolean adjustHeightToRatio;
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height. Both default to 1.0, and the ancestor lookup
     * only runs when one of them differs from 1.0.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read only once, here, into final fields, so later changes to the
        // attributes have no effect on an existing view.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The adjust attribute is a bit mask: bit 1 adjusts the width, bit 2 adjusts the height,
        // and 3 adjusts both.
        adjustWidthToRatio = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeightToRatio = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // View.NO_ID means no ancestor is looked up.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // All values are copied out before the TypedArray is returned to the framework's pool.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int wPad = getPaddingLeft() + getPaddingRight();
        final int hPad = getPaddingTop() + getPaddingBottom();
        // Available content space, which is negative when the padding exceeds the spec size.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - wPad;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - hPad;

        // Limit the available size to a fraction of the ancestor with the given id
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent viewParent = getParent();
            // Walks up the hierarchy until the parent is no longer a View, stopping at the first
            // ancestor whose id matches.
            while (viewParent instanceof View) {
                View parent = (View) viewParent;
                if (parent.getId() == parentId) {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed size. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so they fall back to the last measured width. For example,
                        // a width of 400, a ratio of 0.5 and padding of 20 give a cap of 180.
                        double pWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        double parentMaxWidth = pWidth * widthRatio - wPad;
                        double pHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        double parentMaxHeight = pHeight * heightRatio - hPad;
                        // A cap only ever shrinks the bound and is ignored when it is not
                        // positive, for example when the ancestor has not been measured yet.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth)
                            maxWidth = parentMaxWidth;
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight)
                            maxHeight = parentMaxHeight;
                    }
                    // The search ends at the first matching ancestor, even when that ancestor has
                    // no layout params.
                    break;
                }
                viewParent = parent.getParent();
            }
        }

        Drawable d = getDrawable();

        if (d != null) {
            if (adjustWidthToRatio && adjustHeightToRatio) {
                double sourceWidth = d.getIntrinsicWidth();
                double sourceHeight = d.getIntrinsicHeight();
                if (sourceWidth > 0 && sourceHeight > 0) {
                    // The largest scale that fits both bounds. A 200x100 drawable in 300x300 gives
                    // min(1.5, 3.0) = 1.5, so the content is 300x150.
                    double ratio = Math.min(Math.abs(maxWidth / sourceWidth), Math.abs(maxHeight / sourceHeight));

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and the padding
                    // is added back so the spec covers the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((sourceWidth * ratio) + 0.5) + wPad, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((sourceHeight * ratio) + 0.5) + hPad, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustWidthToRatio) {
                double sourceWidth = d.getIntrinsicWidth();
                // The width spec is kept, and the height is maxWidth times height over width. For
                // example, maxWidth 300 with a 200x100 drawable gives 150 plus the vertical
                // padding.
                if (sourceWidth > 0) {
                    double sourceHeight = d.getIntrinsicHeight();
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (((maxWidth * sourceHeight) / sourceWidth) + 0.5) + hPad, MeasureSpec.EXACTLY));
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (adjustHeightToRatio) {
                double sourceHeight = d.getIntrinsicHeight();
                // This mirrors the width case. With maxHeight 150 and a 200x100 drawable, the
                // width is 300 plus the horizontal padding.
                if (sourceHeight > 0) {
                    double sourceWidth = d.getIntrinsicWidth();
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (((maxHeight * sourceWidth) / sourceHeight) + 0.5) + wPad, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
