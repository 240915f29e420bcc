/*
 * A text view that draws its text in a bold Korean font loaded from the app's assets. Each
 * constructor calls init only after the superclass has read the XML attributes, so this font
 * overrides any typeface the layout declared.
 */
package com.obvetia.android.keycofinder.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextNotoSansKoreBold extends AppCompatTextView {

    private Typeface typeface;

    public TextNotoSansKoreBold(Context context) {
        super(context);
        init();
    }

    public TextNotoSansKoreBold(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TextNotoSansKoreBold(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // In the layout editor preview no asset is loaded and the default typeface stays.
        if (!isInEditMode()) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/NotoSansCJKkr-Bold1.ttf");
            }
            setTypeface(typeface);
        }
    }

}
