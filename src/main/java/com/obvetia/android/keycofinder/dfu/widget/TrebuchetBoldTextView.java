/*
 * Text view that shows its text in the bold Trebuchet font loaded from the app's assets, with
 * every constructor running the same font setup.
 */
package com.obvetia.android.keycofinder.dfu.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TrebuchetBoldTextView extends AppCompatTextView {

	public TrebuchetBoldTextView(Context context) {
		super(context);
		init();
	}

	public TrebuchetBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrebuchetBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The layout editor's preview keeps the default typeface instead of loading the asset.
		if (!isInEditMode()) {
			setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/trebucbd.ttf"));
		}
	}

}
