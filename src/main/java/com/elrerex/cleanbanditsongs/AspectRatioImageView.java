/*
 * Sizes an ImageView from its drawable's own aspect ratio, using XML attributes that the
 * constructor reads once into final fields. onMeasure subtracts padding from the offered sizes and
 * can shrink that space to a fraction of a chosen ancestor's size. It then forces one or both
 * dimensions so the drawable keeps its proportions. With no drawable, no adjust bits, or a
 * non-positive intrinsic size, measuring falls back to ImageView's own.
 */
package com.elrerex.cleanbanditsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Both flags come from one attribute; when neither is set, onMeasure leaves sizing to
	 * ImageView.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of an ancestor whose size can cap the available space; it is only looked up when a ratio
	 * differs from 1.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height used as the cap; both default to 1, and when
	 * both are 1 the ancestor lookup is skipped.
	 */
	private final double widthRatio;
	private final double heightRatio;
		
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit field: bit 1 adjusts width and bit 2 adjusts height, so a
		// value of 3 adjusts both.
		this.adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		this.adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// No id means no ancestor cap, and onMeasure tests for exactly this value.
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Every value has already been copied into a field, so the array can be recycled here.
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthMeasureSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMeasureSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();
		// These doubles are what the scaling below divides, and the ancestor cap can only lower
		// them.
		double widthAvailable = widthMeasureSize - horizontalPadding;
		double heightAvailable = heightMeasureSize - verticalPadding;
		
		// Check content size of parent component if defined
		if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
			// Walks up the ancestors until one has parentId. If none matches, no cap is applied: the
			// walk ends at the root, whose parent is no view.
			View viewParent = this.getParent() instanceof View ? (View) this.getParent() : null;
			while (viewParent != null) {
				if (viewParent.getId() == this.parentId) {
					double parentWidth = -1, parentHeight = -1;
					ViewGroup.LayoutParams parentParams = viewParent.getLayoutParams();
					if (parentParams != null) {
						// A positive layout width is a fixed pixel size, while MATCH_PARENT and
						// WRAP_CONTENT are negative and fall through to the measured size. For
						// example, a width of 400 with widthRatio 0.5 and 20 px of padding gives a
						// cap of 180.
						if (parentParams.width > 0) {
							// Explicit width defined
							parentWidth = parentParams.width * this.widthRatio - horizontalPadding;
						} else {
							// Otherwise use the parent's measured width
							parentWidth = viewParent.getMeasuredWidth() * this.widthRatio - horizontalPadding;
						}
						if (parentParams.height > 0) {
							// Explicit height defined
							parentHeight = parentParams.height * this.heightRatio - verticalPadding;
						} else {
							// Otherwise use the parent's measured height
							parentHeight = viewParent.getMeasuredHeight() * this.heightRatio - verticalPadding;
						}
					}
					// A non-positive cap, such as a measured size of 0 before the ancestor has
					// been measured, leaves the available space unchanged.
					if (parentWidth > 0f && widthAvailable > parentWidth) widthAvailable = parentWidth;
					if (parentHeight > 0f && heightAvailable > parentHeight) heightAvailable = parentHeight;
					break;
				} else {
					viewParent = viewParent.getParent() instanceof View ? (View) viewParent.getParent() : null;
				}
			}
		}
		
		// Get image from View
		Drawable d = this.getDrawable();
		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0f && intrinsicHeight > 0f) {
					double widthScale = Math.abs(widthAvailable / intrinsicWidth);
					double heightScale = Math.abs(heightAvailable / intrinsicHeight);
					// The smaller scale fits the drawable inside both limits. For example, 300x200
					// of space and a 600x300 drawable give scales of 0.5 and about 0.67, so 0.5
					// yields 300x150 plus padding.
					double scale = Math.min(widthScale, heightScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int width = horizontalPadding + (int) (scale * intrinsicWidth + 0.5);
					int height = verticalPadding + (int) (scale * intrinsicHeight + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				// Get height scale from width
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0f) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Only the height is forced and the incoming width spec passes through
					// unchanged. A 600x400 drawable with 300 px of width gives a height of
					// 400*300/600 = 200, plus vertical padding.
					int height = verticalPadding + (int) (intrinsicHeight * widthAvailable / intrinsicWidth + 0.5);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				// Get width scale from height
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0f) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// This mirrors the width case: a 600x400 drawable with 200 px of height gives
					// a width of 300, plus horizontal padding.
					int width = horizontalPadding + (int) (intrinsicWidth * heightAvailable / intrinsicHeight + 0.5);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
