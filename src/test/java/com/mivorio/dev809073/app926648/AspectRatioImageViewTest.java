/*
 * Measures an AspectRatioImageView inside a 400 by 400 ancestor that the view names by id. The
 * view has a width ratio of 0.5 and holds a 200 by 100 bitmap.
 */
package com.mivorio.dev809073.app926648;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	@Test
	public void widthCappedByTheAncestorKeepsTheDrawablesRatio() {
		Application app = RuntimeEnvironment.getApplication();
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		// The attributes go through an attribute set, as inflation would pass them: flags 1, the
		// ancestor's id and the 0.5 ratio.
		AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFlags, "1")
				.addAttribute(R.attr.aspectParentId, "@id/recycler").addAttribute(R.attr.aspectWidthRatio, "0.5").build());
		view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		// The view is added before measuring, so the ancestor is already its parent when measure
		// runs.
		ancestor.addView(view);
		// Offering an exact 300 width shows that the result comes from the ancestor and not from
		// the spec.
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
		// The width is 0.5 of the ancestor's 400, which is 200 and below the 300 offered. The
		// height follows the bitmap's 2:1 shape: 200 / 2 = 100.
		assertEquals(200 + "x" + 100, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}
}
