/*
 * Binds the item_radio_station layout: a logo ImageView and four TextViews become public final
 * fields. inflate builds the tree and optionally adds it to a parent before calling bind, so a
 * tree is attached even if bind then throws. bind checks the five ids in a fixed order and
 * constructs the binding only when all are found, reporting the first missing id by its resource
 * name otherwise.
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

public final class ItemRadioStationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgRadioLogo;

  @NonNull
  public final TextView txtRadioFavorite;

  @NonNull
  public final TextView txtRadioName;

  @NonNull
  public final TextView txtRadioPlaying;

  @NonNull
  public final TextView txtRadioStationCategory;

  /**
   * Only bind calls this, so the non-null annotations on every parameter are backed by bind's
   * checks.
   */
  private ItemRadioStationBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgRadioLogo,
      @NonNull TextView txtRadioFavorite, @NonNull TextView txtRadioName,
      @NonNull TextView txtRadioPlaying, @NonNull TextView txtRadioStationCategory) {
    this.rootView = rootView;
    this.imgRadioLogo = imgRadioLogo;
    this.txtRadioFavorite = txtRadioFavorite;
    this.txtRadioName = txtRadioName;
    this.txtRadioPlaying = txtRadioPlaying;
    this.txtRadioStationCategory = txtRadioStationCategory;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRadioStationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRadioStationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater from attaching; parent, when given, still supplies the root's
    // layout params.
    View root = inflater.inflate(R.layout.item_radio_station, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRadioStationBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so the first missing view can be reported by name.
    int id;
    // With five lookups, a failure at the third, txtRadioName, leaves id set to R.id.txtRadioName
    // and skips txtRadioPlaying and txtRadioStationCategory.
    missingId: {
      id = R.id.imgRadioLogo;
      ImageView imgRadioLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgRadioLogo == null) {
        break missingId;
      }

      id = R.id.txtRadioFavorite;
      TextView txtRadioFavorite = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioFavorite == null) {
        break missingId;
      }

      id = R.id.txtRadioName;
      TextView txtRadioName = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioName == null) {
        break missingId;
      }

      id = R.id.txtRadioPlaying;
      TextView txtRadioPlaying = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioPlaying == null) {
        break missingId;
      }

      id = R.id.txtRadioStationCategory;
      TextView txtRadioStationCategory = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioStationCategory == null) {
        break missingId;
      }

      // Requires the item_radio_station root to be a LinearLayout; another root type throws
      // ClassCastException here.
      return new ItemRadioStationBinding((LinearLayout) rootView, imgRadioLogo, txtRadioFavorite,
          txtRadioName, txtRadioPlaying, txtRadioStationCategory);
    }
    // getResourceName resolves the failed id through the root's Resources, giving the package,
    // type and entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
