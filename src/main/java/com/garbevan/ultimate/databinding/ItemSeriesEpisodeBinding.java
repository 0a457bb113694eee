/*
 * Binds the item_series_episode layout, a LinearLayout root with one image and two text views,
 * into an object whose three public fields are final and never null. The inflate overloads create
 * the view tree and pass it to bind. bind checks each required id in turn and throws a
 * NullPointerException naming the first one missing.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

/**
 * ViewBinding para {@code R.layout.item_series_episode} (linha de episodio).
 *
 * IDs expostos: imgEpisodeThumb, txtEpisodeTitle, txtEpisodePlot.
 */
public final class ItemSeriesEpisodeBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    /** Thumbnail do episodio. */
    @NonNull
    public final ImageView imgEpisodeThumb;

    /** Trama/sinopse do episodio. */
    @NonNull
    public final TextView txtEpisodePlot;

    /** Titulo do episodio. */
    @NonNull
    public final TextView txtEpisodeTitle;

    /**
     * Reached only from bind, after all three lookups have returned non-null views.
     */
    private ItemSeriesEpisodeBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView imgEpisodeThumb,
            @NonNull TextView txtEpisodePlot,
            @NonNull TextView txtEpisodeTitle) {
        this.rootView = rootView;
        this.imgEpisodeThumb = imgEpisodeThumb;
        this.txtEpisodePlot = txtEpisodePlot;
        this.txtEpisodeTitle = txtEpisodeTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemSeriesEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false so the layout root, not parent, is returned; parent only supplies
     * layout params. The view is added afterwards when requested, which needs a non-null parent.
     */
    @NonNull
    public static ItemSeriesEpisodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_series_episode, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemSeriesEpisodeBinding bind(@NonNull View rootView) {
        // Holds the id currently being looked up, so after a break it names the missing view. For
        // example, a layout without txtEpisodePlot ends with id equal to R.id.txtEpisodePlot, and
        // the title lookup never runs.
        int id;
        missingId: {
            id = R.id.imgEpisodeThumb;
            ImageView imgEpisodeThumb = ViewBindings.findChildViewById(rootView, id);
            if (imgEpisodeThumb == null) {
                break missingId;
            }

            id = R.id.txtEpisodePlot;
            TextView txtEpisodePlot = ViewBindings.findChildViewById(rootView, id);
            if (txtEpisodePlot == null) {
                break missingId;
            }

            id = R.id.txtEpisodeTitle;
            TextView txtEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtEpisodeTitle == null) {
                break missingId;
            }

            // The root is cast, not looked up, so a root that is not a LinearLayout fails here
            // with ClassCastException.
            return new ItemSeriesEpisodeBinding((LinearLayout) rootView, imgEpisodeThumb,
                    txtEpisodePlot, txtEpisodeTitle);
        }
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
