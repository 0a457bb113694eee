/*
 * Wraps the item_series_stream_globoplay layout and exposes only its LinearLayout root. inflate
 * builds the tree and bind casts the root directly, with no child lookups. As a result, getRoot()
 * and cardGloboplay return one and the same view.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.garbevan.ultimate.R;

/**
 * ViewBinding para {@code R.layout.item_series_stream_globoplay} (preview Globoplay).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardGloboplay}.
 */
public final class ItemSeriesStreamGloboplayBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Globoplay. */
    @NonNull
    public final LinearLayout cardGloboplay;

    private ItemSeriesStreamGloboplayBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardGloboplay) {
        this.rootView = rootView;
        this.cardGloboplay = cardGloboplay;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamGloboplayBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, so it returns the layout's own root; parent just shapes the
     * layout params. If attachToParent is true, addView runs on parent, which must then be
     * non-null.
     */
    @NonNull
    public static ItemSeriesStreamGloboplayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_globoplay, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamGloboplayBinding bind(@NonNull View rootView) {
        // Guards the cast below: casting null would pass silently and leave both fields null, so
        // the call fails early with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException when the layout root is not a LinearLayout.
        LinearLayout cardGloboplay = (LinearLayout) rootView;
        return new ItemSeriesStreamGloboplayBinding((LinearLayout) rootView, cardGloboplay);
    }
}
