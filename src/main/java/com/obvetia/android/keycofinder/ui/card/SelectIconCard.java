package com.obvetia.android.keycofinder.ui.card;

import com.obvetia.android.keycofinder.ui.mini.SelectIconMini;

/**
 * The icon step of the Card registration; it goes on to NameKeycoCard.
 */
public class SelectIconCard extends SelectIconMini {

    @Override
    protected Class<?> getNameActivity() {
        return NameKeycoCard.class;
    }
}
