package com.E.L.I.lab.dev3939.andapps050;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

@SuppressWarnings( { "deprecation" } )
public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final double widthRatio;
	private final boolean widthDriven;
	private final boolean heightDriven;
	private final int parentViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of attribute 0 makes the width drive the height and bit 2 the reverse; a value of
		// 3 sets both.
		this.widthDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 1) == 1;
		this.heightDriven = (a.getInt(R.styleable.AspectRatioImageView_drivenBy, 0) & 2) == 2;
		// -1 means no ancestor id was given, and the ancestor search is skipped.
		this.parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1, and the ancestor limit is only applied when one of them
		// differs from 1.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
    }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize;
		int heightSize;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int horizontalPadding = getPaddingLeft() + getPaddingRight(),
				verticalPadding = getPaddingTop() + getPaddingBottom();
		// Work on the content box here; padding is added back when the exact specs are built.
		widthSize -= horizontalPadding;
		heightSize -= verticalPadding;
		double finalWidth = widthSize;
		double finalHeight = heightSize;
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Try to find parent view
			View parentView = (View)this.getParent();
			// Keep digging until no more hierarchy
			while (parentView != null) {
				// Test if this is our parent view
				if (parentView.getId() == parentViewId) {
					// Found it! It is our parent! Set our max dimensions based on the parent ones and respecting the ratios
					final ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						final double parentWidth;
						// A positive layout size wins. match_parent, wrap_content or 0 fall back
						// to the last measured size, which is 0 before the ancestor is measured; a
						// non-positive limit is then ignored below.
						if (params.width > 0) {
							parentWidth = params.width;
						} else {
							parentWidth = parentView.getMeasuredWidth();
						}
						// With an ancestor 400 wide, ratio 0.5 and padding 20, the content may be
						// at most 180 wide.
						final double parentMaxWidth = parentWidth * widthRatio - horizontalPadding;
						final double parentHeight;
						if (params.height > 0) {
							parentHeight = params.height;
						} else {
							parentHeight = parentView.getMeasuredHeight();
						}
						final double parentMaxHeight = parentHeight * heightRatio - verticalPadding;
						// Honor any explicit sizes -- only shrink
						if (parentMaxWidth > 0 && finalWidth > parentMaxWidth) {
							finalWidth = parentMaxWidth;
						}
						if (parentMaxHeight > 0 && finalHeight > parentMaxHeight) {
							finalHeight = parentMaxHeight;
						}
					}
					break;
				}
				// Not our parent view -- bubble to the next one...
				final ViewParent nextParent = parentView.getParent();
				// Stop at the view root, whose parent is not a View.
				if (nextParent instanceof View) {
					parentView = (View)nextParent;
				} else {
					// Not a regular view -- stop
					parentView = null;
				}
			}
		}

		final Drawable drawable = this.getDrawable();
		// If this is null then just go ahead and treat it like standard ImageView
		if (drawable != null) {
			// Handle a fully driven image view (i.e. both dimensions are wrap_content)
			if (widthDriven && heightDriven) {
				double maxWidth = drawable.getIntrinsicWidth();
				double maxHeight = drawable.getIntrinsicHeight();
				// Check for valid intrinsic dimensions
				if (maxWidth > 0 && maxHeight > 0) {
					// Scale by the smaller of the width and height factors so the image fits both
					final double horizontalScale = Math.abs(finalWidth / maxWidth), verticalScale = Math.abs(finalHeight / maxHeight),
							scale = Math.min(horizontalScale, verticalScale);
					// A 200x100 drawable in a 300x300 box gives scales 1.5 and 3; the smaller one,
					// 1.5, yields 300x150 plus padding. Adding 0.5 before the cast rounds to the
					// nearest pixel.
					widthSize = (int)(maxWidth * scale + 0.5) + horizontalPadding;
					heightSize = (int)(maxHeight * scale + 0.5) + verticalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				} else {
					// Do default behavior -- missing necessary processing data
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (widthDriven) {
				// The height follows the width and the intrinsic width/height ratio of the drawable
				double maxWidth = drawable.getIntrinsicWidth();
				final double maxHeight = drawable.getIntrinsicHeight();
				// Check for valid intrinsic dimensions
				if (maxWidth > 0) {
					// A width of 300 and a 200x100 drawable give a height of 150. The width spec
					// is passed on unchanged.
					heightSize = (int)(0.5 + finalWidth * maxHeight / maxWidth) + verticalPadding;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				} else {
					// Do default behavior -- missing necessary processing data
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (heightDriven) {
				// Same as above except we will go the opposite route in computing
				double maxWidth = drawable.getIntrinsicWidth();
				final double maxHeight = drawable.getIntrinsicHeight();
				// Check for valid intrinsic dimensions
				if (maxHeight > 0) {
					widthSize = (int)(0.5 + finalHeight * maxWidth / maxHeight) + horizontalPadding;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				} else {
					// Do default behavior -- missing necessary processing data
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				// Do default behavior -- nothing to do here...
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		} else {
			// No handleable drawable -- just rest to normal behavior
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Complete our measure pass with our computed width and height
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
