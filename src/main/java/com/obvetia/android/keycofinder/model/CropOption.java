/*
 * Groups a display title and icon with an Intent in one mutable object whose fields are public.
 */
package com.obvetia.android.keycofinder.model;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption {
    public CharSequence title;
    public Drawable icon;
    public Intent appIntent;
}
