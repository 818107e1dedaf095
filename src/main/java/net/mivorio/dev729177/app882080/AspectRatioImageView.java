/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, using settings read once
 * from XML attributes in the constructor. onMeasure takes the space inside the padding and may
 * narrow it to a fraction of a chosen ancestor's size. It then derives one or both measure specs
 * from the drawable's intrinsic size and passes EXACTLY specs to ImageView's own measuring.
 */
package net.mivorio.dev729177.app882080;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // arivAdjust is a bit set: 0x1 sets adjustWidth and 0x2 sets adjustHeight, so a value of 3
        // sets both.
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x1) == 0x1;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_arivAdjust, 0) & 0x2) == 0x2;
        // An absent arivTargetView gives View.NO_ID. That, or both ratios left at their default of
        // 1, makes onMeasure skip the ancestor lookup.
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_arivTargetView, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_arivWidthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_arivHeightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();
        // This is the space available inside the padding. It is zero or negative when the spec
        // size is no larger than the padding.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        if (targetViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            // Limit the size to a fraction of the ancestor view with the target id
            ViewParent parent = getParent();
            View ancestor;
            // The walk stops at the first parent that is not a View. If no ancestor has the id,
            // the limits stay unchanged.
            for (; parent != null && parent instanceof View; parent = parent.getParent()) {
                ancestor = (View) parent;
                if (ancestor.getId() == targetViewId) {
                    ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
                    if (layoutParams == null) {
                        break;
                    }
                    // A positive layout size is a fixed pixel value. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so the ancestor's last measured size is used instead, and that
                    // size may come from an earlier layout pass.
                    double ancestorWidth = layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth();
                    double ancestorHeight = layoutParams.height > 0 ? layoutParams.height : ancestor.getMeasuredHeight();
                    // Example: an ancestor 800 px wide with widthRatio 0.5 and 20 px of padding
                    // gives 800 * 0.5 - 20 = 380. That value replaces maxWidth only if it is
                    // positive and smaller.
                    double ancestorMaxWidth = ancestorWidth * widthRatio - hPadding;
                    double ancestorMaxHeight = ancestorHeight * heightRatio - vPadding;
                    if (ancestorMaxWidth > 0 && maxWidth > ancestorMaxWidth) {
                        maxWidth = ancestorMaxWidth;
                    }
                    if (ancestorMaxHeight > 0 && maxHeight > ancestorMaxHeight) {
                        maxHeight = ancestorMaxHeight;
                    }
                    break;
                }
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The drawable is scaled uniformly by the smaller fit factor. A 200x100 drawable in a
        // 300x300 space gives scaleX 1.5 and scaleY 3, so the scale is 1.5 and the view is 300x150
        // plus padding.
        if (adjustWidth && adjustHeight) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            // A drawable that reports a non-positive intrinsic size falls back to ImageView's own
            // measuring.
            if (w > 0 && h > 0) {
                double scaleX = Math.abs(maxWidth / w);
                double scaleY = Math.abs(maxHeight / h);
                double scale = Math.min(scaleX, scaleY);
                w = w * scale;
                h = h * scale;
                int scaledWidth = (int) (w + .5);
                int scaledHeight = (int) (h + .5);
                scaledWidth += hPadding;
                scaledHeight += vPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustWidth) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            if (w > 0) {
                int scaledHeight = (int) (0.5 + (maxWidth * h) / w) + vPadding;
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (adjustHeight) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();
            if (h > 0) {
                int scaledWidth = (int) (0.5 + (maxHeight * w) / h) + hPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
