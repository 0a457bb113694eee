/*
 * Wraps the item_series_stream_disney layout, whose only exposed view is its LinearLayout root.
 * The inflate overloads create the tree and pass it to bind. bind casts the root without looking
 * up any child id, so rootView and cardDisney end up as the same object.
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
 * ViewBinding para {@code R.layout.item_series_stream_disney} (preview Disney+).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardDisney}.
 */
public final class ItemSeriesStreamDisneyBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Disney+. */
    @NonNull
    public final LinearLayout cardDisney;

    private ItemSeriesStreamDisneyBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardDisney) {
        this.rootView = rootView;
        this.cardDisney = cardDisney;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamDisneyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so the inflater returns the layout root; parent only supplies
     * layout params. With attachToParent true, parent must be non-null for addView.
     */
    @NonNull
    public static ItemSeriesStreamDisneyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_disney, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamDisneyBinding bind(@NonNull View rootView) {
        // Casting null would succeed and yield a binding with null fields, so a null argument is
        // rejected here with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root of any other type throws ClassCastException here.
        LinearLayout cardDisney = (LinearLayout) rootView;
        return new ItemSeriesStreamDisneyBinding((LinearLayout) rootView, cardDisney);
    }
}
