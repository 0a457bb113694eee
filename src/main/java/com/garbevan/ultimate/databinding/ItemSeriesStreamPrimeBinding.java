/*
 * Wraps the item_series_stream_prime layout, whose only exposed view is the LinearLayout root.
 * inflate builds the tree and bind casts that root, skipping any child id lookups. As a result,
 * rootView and cardPrime refer to the same object.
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
 * ViewBinding para {@code R.layout.item_series_stream_prime} (preview Prime Video).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardPrime}.
 */
public final class ItemSeriesStreamPrimeBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Prime Video. */
    @NonNull
    public final LinearLayout cardPrime;

    private ItemSeriesStreamPrimeBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardPrime) {
        this.rootView = rootView;
        this.cardPrime = cardPrime;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamPrimeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told not to attach, so it returns the layout root; parent only provides
     * layout params. Asking for attachment with a null parent fails at addView.
     */
    @NonNull
    public static ItemSeriesStreamPrimeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_prime, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamPrimeBinding bind(@NonNull View rootView) {
        // Casting null would succeed and build a binding with null fields, so null is rejected at
        // this point with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // Throws ClassCastException when the root is not a LinearLayout.
        LinearLayout cardPrime = (LinearLayout) rootView;
        return new ItemSeriesStreamPrimeBinding((LinearLayout) rootView, cardPrime);
    }
}
