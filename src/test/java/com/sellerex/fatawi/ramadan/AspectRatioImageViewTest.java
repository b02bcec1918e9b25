/*
 * Checks how AspectRatioImageView sizes itself from its drawable's 2:1 ratio under each adjust
 * mode. With widthRatio and referenceView set, it also checks sizing from a fraction of a named
 * ancestor's width.
 */
package com.sellerex.fatawi.ramadan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Measures a 100x50 drawable's view in a 300x300 space; returns "width x height".
	 */
	private String measure(final String adjust, final String widthRatio, final String referenceView) {
		// The attributes are built as if read from XML, so the constructor parses them the same
		// way.
		final Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			// referenceView is only set together with widthRatio.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView);
		}
		final AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		final ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		final FrameLayout outer = new FrameLayout(activity);
		// The outer frame takes the recycler id so that "@id/recycler" resolves to it. Its
		// LayoutParams width of 240 is the width the expected 120 is half of.
		outer.setId(R.id.recycler);
		outer.setLayoutParams(new FrameLayout.LayoutParams(240, 300));
		final FrameLayout inner = new FrameLayout(activity);
		outer.addView(inner);
		inner.addView(view);
		final int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
		// 300 exactly on both axes, yet the view may still report a size beyond that.
		view.measure(exactly, exactly);
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void keepsTheDrawablesRatio() {
		// The width is fixed at 300, so the height follows as 300 * 50 / 100 = 150.
		assertEquals("300x150", measure("width|height", null, null));
		assertEquals("300x150", measure("width", null, null));
		// The height is fixed at 300, so the width becomes 300 * 100 / 50 = 600, past the 300
		// offered.
		assertEquals("600x300", measure("height", null, null));
		// The reference is an ancestor that is 240 wide: half of it leaves 120.
		assertEquals("120x60", measure("width|height", "0.5", "@id/recycler"));
	}
}
