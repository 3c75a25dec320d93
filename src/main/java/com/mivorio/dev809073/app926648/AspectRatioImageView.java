/*
 * An ImageView that sizes itself from its drawable's aspect ratio. The constructor reads the
 * scaling flags, an ancestor id and two ratios from styled attributes once, into final fields.
 * onMeasure starts from the parent's spec sizes minus padding and may cap them to a fraction of
 * that ancestor's size. It then derives width, height or both from the drawable's intrinsic size
 * and hands exact specs to ImageView.onMeasure. With no flags, no drawable or no usable intrinsic
 * size, it falls back to the parent's specs unchanged.
 */
package com.mivorio.dev809073.app926648;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean scaleByHeight;
	private final boolean scaleByWidth;
	/**
	 * The value -1 means no ancestor cap; it is the default when the attribute is absent.
	 */
	private final int relativeToId;
	/**
	 * Both ratios default to 1.0, and the ancestor cap only runs when at least one of them differs
	 * from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The TypedArray must be recycled once all values are read, which happens at the end of
		// the constructor.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags is a bit set: 1 scales by width, 2 scales by height, and 3 does both.
		this.scaleByWidth = ((0x1 & attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)) == 1);
		this.scaleByHeight = ((0x2 & attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0)) == 2);
		this.relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectParentId, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1.0F);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1.0F);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		View.MeasureSpec.getMode(widthMeasureSpec);
		View.MeasureSpec.getMode(heightMeasureSpec);
		View.MeasureSpec.getSize(widthMeasureSpec);
		View.MeasureSpec.getSize(heightMeasureSpec);
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// This can go negative when padding exceeds the spec size; the Math.abs in the fit-both
		// branch keeps that scale non-negative.
		double availableWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// Limit the available size to a fraction of the ancestor with the configured id
		if ((this.relativeToId != -1) && ((this.widthRatio != 1.0D) || (this.heightRatio != 1.0D)))
		{
			ViewParent parent = getParent();
			// The walk climbs parents until the first ancestor whose id matches, or until the
			// parent is no longer a View, in which case no cap applies.
			while (true)
			{
				if (!(parent instanceof View))
					break;
				View ancestor = (View)parent;
				if (ancestor.getId() == this.relativeToId)
				{
					ViewGroup.LayoutParams layoutParams = ancestor.getLayoutParams();
					if (layoutParams != null)
					{
						// Only a positive layout width is used directly; MATCH_PARENT and
						// WRAP_CONTENT fall back to the measured width. For example, an ancestor
						// 400 wide with ratio 0.5 and 20 padding gives 180.
						double maxWidth = (layoutParams.width > 0 ? layoutParams.width : ancestor.getMeasuredWidth()) * this.widthRatio - horizontalPadding;
						double maxHeight;
						if (layoutParams.height > 0)
							maxHeight = layoutParams.height * this.heightRatio - verticalPadding;
						else
							maxHeight = ancestor.getMeasuredHeight() * this.heightRatio - verticalPadding;
						// A non-positive cap, such as from an ancestor not yet measured, is
						// ignored, and a cap never enlarges the available size.
						if ((maxWidth > 0.0D) && (availableWidth > maxWidth))
							availableWidth = maxWidth;
						if ((maxHeight > 0.0D) && (availableHeight > maxHeight))
							availableHeight = maxHeight;
					}
					break;
				}
				parent = ancestor.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if ((this.scaleByWidth) && (this.scaleByHeight))
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// A drawable without an intrinsic size reports a non-positive value here, and the
				// parent specs are then used as given.
				if ((intrinsicWidth > 0.0D) && (intrinsicHeight > 0.0D))
				{
					// Taking the smaller scale makes the image fit both limits. For example,
					// 300x300 available with a 200x100 drawable gives scales 1.5 and 3, so 1.5 and
					// a 300x150 content box.
					double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to nearest.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(0.5D + scale * intrinsicWidth), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(0.5D + scale * intrinsicHeight), View.MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (this.scaleByWidth)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				// Width keeps the parent's mode and is truncated rather than rounded; only the
				// derived height is forced EXACTLY.
				if (intrinsicWidth > 0.0D)
				{
					// Width follows the parent spec, capped as above, and height is derived, e.g.
					// width 300 with a 200x100 drawable gives 150 plus vertical padding.
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)availableWidth, View.MeasureSpec.getMode(widthMeasureSpec)), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)(0.5D + availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth), View.MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			if (this.scaleByHeight)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Here height keeps the parent's mode and width is derived. For example, 100
				// available height with a 200x100 drawable gives width 200 plus horizontal
				// padding.
				if (intrinsicHeight > 0.0D)
				{
					super.onMeasure(View.MeasureSpec.makeMeasureSpec(horizontalPadding + (int)(0.5D + availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(verticalPadding + (int)availableHeight, View.MeasureSpec.getMode(heightMeasureSpec)));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			// Neither flag is set (aspectFlags 0), so plain ImageView measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
