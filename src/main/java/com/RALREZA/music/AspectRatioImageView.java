package com.RALREZA.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of {@link android.widget.ImageView ImageView} that maintains a specific dimension
 * ratios when drawing.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int referenceViewId;
    private final double widthRatio, heightRatio;

    /**
     * Used when inflating the view from a layout XML.
     *
     * @see {@link android.widget.ImageView#ImageView(android.content.Context, AttributeSet)}
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView,
                defStyle, 0);

        // adjust is a bit set: 0x1 asks for width adjustment and 0x2 for height. A value of 3 sets
        // both and takes the proportional-fit path in onMeasure.
        adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
        adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
        // -1 means no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1.0. While both stay at 1.0, the reference view is ignored even
        // when one is set.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every attribute is read before the array is recycled. The array must not be touched
        // afterwards.
        array.recycle();
    }

    /**
     * @see {@link android.view.View#measure(int, int)} (int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // The drawable area excludes padding, so it becomes negative when padding exceeds the spec
        // size.
        double maxDrawWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double maxDrawHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // If a reference view was specified, attempt to limit the drawing
        // bounds to the reference view.
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = (View) getParent();

            while (parent != null) {
                if (parent.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        // A fixed layout size takes precedence over the measured size. For
                        // example, width 400, ratio 0.5 and padding 20 give 180.
                        final double refMaxWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth())
                                * widthRatio - paddingWidth;
                        final double refMaxHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight())
                                * heightRatio - paddingHeight;

                        // The reference can only shrink the bounds, never widen them. Results of
                        // zero or below are ignored.
                        if (refMaxWidth > 0.0 && maxDrawWidth > refMaxWidth) {
                            maxDrawWidth = refMaxWidth;
                        }

                        if (refMaxHeight > 0.0 && maxDrawHeight > refMaxHeight) {
                            maxDrawHeight = refMaxHeight;
                        }
                    }

                    // The search ends at the first ancestor with the id, even if that ancestor has
                    // no layout params.
                    break;
                }

                parent = (View) parent.getParent();
            }
        }

        // Drawables without an intrinsic size report -1 and fall through to the default measure.
        final Drawable drawable = getDrawable();

        // If the image drawable's size is available, adjust the draw region.
        if (drawable != null) {

            if (adjustWidth && adjustHeight) {
                final double srcWidth = drawable.getIntrinsicWidth();
                final double srcHeight = drawable.getIntrinsicHeight();

                // If a size adjustment ratio could be calculated
                if (srcWidth > 0.0 && srcHeight > 0.0) {
                    // Scale the drawable to fit width or height proportionally.
                    final double imageRatio = Math.min(Math.abs(maxDrawWidth / srcWidth), Math.abs(maxDrawHeight / srcHeight));

                    // Re-calculate the measure size plus the padding.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (srcWidth * imageRatio + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (srcHeight * imageRatio + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    // Returning here keeps super.onMeasure from running a second time at the end.
                    return;
                }
            } else if (adjustWidth) {

                final double srcWidth = drawable.getIntrinsicWidth();
                if (srcWidth > 0.0) {

                    // Get the expected height with the same ratio as the measured width.
                    heightSize = (int) (maxDrawWidth * drawable.getIntrinsicHeight() / srcWidth + 0.5) + paddingHeight;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }
            } else if (adjustHeight) {

                final double srcHeight = drawable.getIntrinsicHeight();
                if (srcHeight > 0.0) {

                    // Get the expected width with the same ratio as the measured height.
                    widthSize = (int) (maxDrawHeight * drawable.getIntrinsicWidth() / srcHeight + 0.5) + paddingWidth;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                    return;
                }
            }
        }

        // Let the base class do the measure, if we failed to adjust it earlier.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
