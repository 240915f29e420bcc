package com.obvetia.android.keycofinder.dfu.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A spinner that provides method which closes drop down.
 */
public class ClosableSpinner extends Spinner {

	/**
	 * Costructs new instance of {@link ClosableSpinner}
	 * 
	 */
	public ClosableSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Closes the drop down list.
	 */
	public void close() {
		// Spinner's own detach handling dismisses an open drop-down popup, so it is called here
		// while the view stays attached.
		super.onDetachedFromWindow();
	}
}
