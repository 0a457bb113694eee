/*
 * Holds typed references to the views of the item_series_category layout: a LinearLayout root, a
 * logo image, a preview strip, four preview images, four badge images, four preview texts and two
 * category texts. Both inflate overloads build the view tree and pass it to bind. bind looks up
 * every required child id and throws a NullPointerException naming the first id it cannot find.
 * Once built, the binding never changes; callers write into the public view fields and place
 * getRoot() on screen.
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
 * ViewBinding para {@code R.layout.item_series_category} (tela de categorias de séries).
 *
 * IDs expostos:
 *   imgSeriesCategoryLogo, seriesPreviewStrip, imgSeriesPreview1..4,
 *   imgSeriesPreviewBadge1..4, txtSeriesCategoryName, txtSeriesCategoryCount,
 *   txtSeriesPreview1..4.
 */
public final class ItemSeriesCategoryBinding implements ViewBinding {

    /**
     * The inflated root, cast to LinearLayout in bind; getRoot returns this same object unchanged.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Every public field is final and non-null after construction, because bind throws before
     * building the object if any lookup returns null.
     */
    @NonNull
    public final ImageView imgSeriesCategoryLogo;

    @NonNull
    public final LinearLayout seriesPreviewStrip;

    @NonNull
    public final ImageView imgSeriesPreview1;

    @NonNull
    public final ImageView imgSeriesPreview2;

    @NonNull
    public final ImageView imgSeriesPreview3;

    @NonNull
    public final ImageView imgSeriesPreview4;

    @NonNull
    public final ImageView imgSeriesPreviewBadge1;

    @NonNull
    public final ImageView imgSeriesPreviewBadge2;

    @NonNull
    public final ImageView imgSeriesPreviewBadge3;

    @NonNull
    public final ImageView imgSeriesPreviewBadge4;

    @NonNull
    public final TextView txtSeriesCategoryName;

    @NonNull
    public final TextView txtSeriesCategoryCount;

    @NonNull
    public final TextView txtSeriesPreview1;

    @NonNull
    public final TextView txtSeriesPreview2;

    @NonNull
    public final TextView txtSeriesPreview3;

    @NonNull
    public final TextView txtSeriesPreview4;

    /**
     * Private, so instances come only from bind. Arguments follow bind's lookup order (images,
     * then the strip, then texts with the count before the name), not the field declaration order.
     * A change to either list must keep the positions aligned, because swapping two views of the
     * same type would still compile.
     */
    private ItemSeriesCategoryBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView imgSeriesCategoryLogo,
            @NonNull ImageView imgSeriesPreview1,
            @NonNull ImageView imgSeriesPreview2,
            @NonNull ImageView imgSeriesPreview3,
            @NonNull ImageView imgSeriesPreview4,
            @NonNull ImageView imgSeriesPreviewBadge1,
            @NonNull ImageView imgSeriesPreviewBadge2,
            @NonNull ImageView imgSeriesPreviewBadge3,
            @NonNull ImageView imgSeriesPreviewBadge4,
            @NonNull LinearLayout seriesPreviewStrip,
            @NonNull TextView txtSeriesCategoryCount,
            @NonNull TextView txtSeriesCategoryName,
            @NonNull TextView txtSeriesPreview1,
            @NonNull TextView txtSeriesPreview2,
            @NonNull TextView txtSeriesPreview3,
            @NonNull TextView txtSeriesPreview4) {
        this.rootView = rootView;
        this.imgSeriesCategoryLogo = imgSeriesCategoryLogo;
        this.imgSeriesPreview1 = imgSeriesPreview1;
        this.imgSeriesPreview2 = imgSeriesPreview2;
        this.imgSeriesPreview3 = imgSeriesPreview3;
        this.imgSeriesPreview4 = imgSeriesPreview4;
        this.imgSeriesPreviewBadge1 = imgSeriesPreviewBadge1;
        this.imgSeriesPreviewBadge2 = imgSeriesPreviewBadge2;
        this.imgSeriesPreviewBadge3 = imgSeriesPreviewBadge3;
        this.imgSeriesPreviewBadge4 = imgSeriesPreviewBadge4;
        this.seriesPreviewStrip = seriesPreviewStrip;
        this.txtSeriesCategoryCount = txtSeriesCategoryCount;
        this.txtSeriesCategoryName = txtSeriesCategoryName;
        this.txtSeriesPreview1 = txtSeriesPreview1;
        this.txtSeriesPreview2 = txtSeriesPreview2;
        this.txtSeriesPreview3 = txtSeriesPreview3;
        this.txtSeriesPreview4 = txtSeriesPreview4;
    }

    /**
     * Narrows the ViewBinding return type to LinearLayout, so callers can use LinearLayout methods
     * on the root without a cast.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * With no parent, the root's layout_ attributes are not turned into layout params; this suits
     * a caller that adds the view later with params of its own.
     */
    @NonNull
    public static ItemSeriesCategoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent is used only to build layout params for the root, and attaching is done by hand
     * afterwards. With attachToParent true, parent must be non-null, since addView is called on
     * it.
     */
    @NonNull
    public static ItemSeriesCategoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here so the inflater returns the layout's own root rather
        // than parent, which is what bind has to receive.
        View root = inflater.inflate(R.layout.item_series_category, parent, false);
        // Attaching happens before bind, so the returned binding wraps the same view that now sits
        // inside parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Accepts a view already inflated from item_series_category, such as a list row's itemView. It
     * looks up the sixteen child ids in a fixed order inside the missingId block. Any null breaks
     * out to the throw; otherwise the block returns, so the throw is reached only when a view is
     * missing.
     */
    @NonNull
    public static ItemSeriesCategoryBinding bind(@NonNull View rootView) {
        // Declared outside the block so that after a break it still holds the id whose lookup
        // failed, which the error message reports.
        int id;
        missingId: {
            // Each step assigns id before its lookup; assigning it after would make the message
            // name the previous view. Example: with imgSeriesPreview3 absent, id holds
            // R.id.imgSeriesPreview3 when the break happens and the later lookups never run, so
            // only the first missing view in this order is reported.
            id = R.id.imgSeriesCategoryLogo;
            ImageView imgSeriesCategoryLogo = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesCategoryLogo == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreview1;
            ImageView imgSeriesPreview1 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreview1 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreview2;
            ImageView imgSeriesPreview2 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreview2 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreview3;
            ImageView imgSeriesPreview3 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreview3 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreview4;
            ImageView imgSeriesPreview4 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreview4 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreviewBadge1;
            ImageView imgSeriesPreviewBadge1 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreviewBadge1 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreviewBadge2;
            ImageView imgSeriesPreviewBadge2 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreviewBadge2 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreviewBadge3;
            ImageView imgSeriesPreviewBadge3 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreviewBadge3 == null) {
                break missingId;
            }

            id = R.id.imgSeriesPreviewBadge4;
            ImageView imgSeriesPreviewBadge4 = ViewBindings.findChildViewById(rootView, id);
            if (imgSeriesPreviewBadge4 == null) {
                break missingId;
            }

            id = R.id.seriesPreviewStrip;
            LinearLayout seriesPreviewStrip = ViewBindings.findChildViewById(rootView, id);
            if (seriesPreviewStrip == null) {
                break missingId;
            }

            id = R.id.txtSeriesCategoryCount;
            TextView txtSeriesCategoryCount = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesCategoryCount == null) {
                break missingId;
            }

            id = R.id.txtSeriesCategoryName;
            TextView txtSeriesCategoryName = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesCategoryName == null) {
                break missingId;
            }

            id = R.id.txtSeriesPreview1;
            TextView txtSeriesPreview1 = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesPreview1 == null) {
                break missingId;
            }

            id = R.id.txtSeriesPreview2;
            TextView txtSeriesPreview2 = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesPreview2 == null) {
                break missingId;
            }

            id = R.id.txtSeriesPreview3;
            TextView txtSeriesPreview3 = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesPreview3 == null) {
                break missingId;
            }

            id = R.id.txtSeriesPreview4;
            TextView txtSeriesPreview4 = ViewBindings.findChildViewById(rootView, id);
            if (txtSeriesPreview4 == null) {
                break missingId;
            }

            // The root itself is never looked up; this cast throws ClassCastException if the
            // layout's root is not a LinearLayout.
            return new ItemSeriesCategoryBinding((LinearLayout) rootView, imgSeriesCategoryLogo,
                    imgSeriesPreview1, imgSeriesPreview2, imgSeriesPreview3, imgSeriesPreview4,
                    imgSeriesPreviewBadge1, imgSeriesPreviewBadge2, imgSeriesPreviewBadge3,
                    imgSeriesPreviewBadge4, seriesPreviewStrip, txtSeriesCategoryCount,
                    txtSeriesCategoryName, txtSeriesPreview1, txtSeriesPreview2,
                    txtSeriesPreview3, txtSeriesPreview4);
        }
        // getResourceName turns the numeric id into a readable name of the form package:id/entry
        // for the message.
        throw new NullPointerException("Missing required view with ID: "
                + rootView.getResources().getResourceName(id));
    }
}
