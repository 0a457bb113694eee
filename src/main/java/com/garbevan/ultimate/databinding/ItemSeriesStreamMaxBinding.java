/*
 * Wraps the item_series_stream_max layout, exposing only its LinearLayout root. The inflate
 * overloads create the views and bind casts the root with no child id checks. This leaves cardMax
 * and rootView pointing at the same view.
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
 * ViewBinding para {@code R.layout.item_series_stream_max} (preview Max).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardMax}.
 */
public final class ItemSeriesStreamMaxBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Max. */
    @NonNull
    public final LinearLayout cardMax;

    private ItemSeriesStreamMaxBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardMax) {
        this.rootView = rootView;
        this.cardMax = cardMax;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamMaxBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing false to the inflater makes it return the layout root rather than parent; parent
     * serves only for layout params. Requesting attachment with a null parent fails at addView.
     */
    @NonNull
    public static ItemSeriesStreamMaxBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_max, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamMaxBinding bind(@NonNull View rootView) {
        // Casting null would succeed and produce a binding whose fields are null, so null is
        // refused here with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Any root type other than LinearLayout throws ClassCastException at this cast.
        LinearLayout cardMax = (LinearLayout) rootView;
        return new ItemSeriesStreamMaxBinding((LinearLayout) rootView, cardMax);
    }
}
