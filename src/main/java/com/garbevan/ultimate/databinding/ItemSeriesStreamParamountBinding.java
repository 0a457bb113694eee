/*
 * Wraps the item_series_stream_paramount layout and exposes only its LinearLayout root. The
 * inflate overloads build the views and pass them to bind. bind casts the root without any child
 * id lookups, so getRoot() and cardParamount give back the same view.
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
 * ViewBinding para {@code R.layout.item_series_stream_paramount} (preview Paramount+).
 *
 * A raiz do layout e um {@link LinearLayout}, exposto tambem como {@code cardParamount}.
 */
public final class ItemSeriesStreamParamountBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Root view do card Paramount+. */
    @NonNull
    public final LinearLayout cardParamount;

    private ItemSeriesStreamParamountBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout cardParamount) {
        this.rootView = rootView;
        this.cardParamount = cardParamount;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesStreamParamountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToRoot false returns the layout root instead of parent, with parent
     * used only for layout params. When attachToParent is true, addView needs a non-null parent.
     */
    @NonNull
    public static ItemSeriesStreamParamountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_stream_paramount, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesStreamParamountBinding bind(@NonNull View rootView) {
        // Without this check a null root would pass the cast and leave both fields null, so the
        // call stops here with the message rootView.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // A root that is not a LinearLayout throws ClassCastException here.
        LinearLayout cardParamount = (LinearLayout) rootView;
        return new ItemSeriesStreamParamountBinding((LinearLayout) rootView, cardParamount);
    }
}
