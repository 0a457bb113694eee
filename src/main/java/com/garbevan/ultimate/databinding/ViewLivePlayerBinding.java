/*
 * Wraps the view_live_player layout, whose root is a Media3 PlayerView, and exposes nothing but
 * that root through getRoot. inflate creates the view and bind casts it, with no child ids
 * checked.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

import com.garbevan.ultimate.R;

/**
 * ViewBinding para {@code R.layout.view_live_player}.
 *
 * A raiz do layout e um {@link PlayerView}; o binding expoe apenas a raiz.
 */
public final class ViewLivePlayerBinding implements ViewBinding {

    @NonNull
    private final PlayerView rootView;

    private ViewLivePlayerBinding(@NonNull PlayerView rootView) {
        this.rootView = rootView;
    }

    /**
     * Returns the PlayerView type, so callers can use PlayerView methods such as setPlayer without
     * casting.
     */
    @Override
    @NonNull
    public PlayerView getRoot() {
        return rootView;
    }

    @NonNull
    public static ViewLivePlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so the PlayerView itself is returned; parent only supplies layout
     * params and must be non-null if attachToParent is true.
     */
    @NonNull
    public static ViewLivePlayerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.view_live_player, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewLivePlayerBinding bind(@NonNull View rootView) {
        // Rejects null before the cast, since casting null would succeed and leave the binding
        // holding a null root. A root of any other type fails the cast with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new ViewLivePlayerBinding((PlayerView) rootView);
    }
}
