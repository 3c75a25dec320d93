package com.mivorio.dev809073.app926648;

/**
 * The attribute sets the custom views read.
 */
final class ViewAttrs
{
	static final class Styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
