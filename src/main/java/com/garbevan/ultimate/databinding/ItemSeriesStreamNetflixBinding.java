/*
 * Wraps the item_series_stream_netflix layout, whose single exposed view is its LinearLayout root.
 * inflate creates the tree and hands it to bind. bind only casts that root, checks no child ids,
 * and stores it twice, so rootView and cardNetflix are identical.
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
 * ViewBinding para {@code R.layout.item_series_stream_netflix} (preview Netflix).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardNetflix}.
 */
public final class ItemSeriesStreamNetflixBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Netflix. */
    @NonNull
    public final LinearLayout cardNetflix;

    private ItemSeriesStreamNetflixBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardNetflix) {
        this.rootView = rootView;
        this.cardNetflix = cardNetflix;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamNetflixBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is fixed at false so the returned view is the layout root; parent contributes
     * only layout params. Attaching afterwards calls addView on parent, so it must not be null
     * then.
     */
    @NonNull
    public static ItemSeriesStreamNetflixBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_netflix, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamNetflixBinding bind(@NonNull View rootView) {
        // A null argument would survive the cast and create a binding full of nulls, so it is
        // rejected here with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // If the layout root is not a LinearLayout, this cast throws ClassCastException.
        LinearLayout cardNetflix = (LinearLayout) rootView;
        return new ItemSeriesStreamNetflixBinding((LinearLayout) rootView, cardNetflix);
    }
}
