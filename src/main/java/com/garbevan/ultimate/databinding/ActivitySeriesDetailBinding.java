/*
 * Binds the activity_series_detail layout, whose root is a FrameLayout, to typed fields for its
 * back and favorite buttons, two images, the season and episode lists and five text views. The
 * inflate overloads create the tree and delegate to bind. bind resolves every child by id in a
 * fixed order and returns a binding only when all eleven are present. Otherwise it throws on the
 * first one it cannot find, so a finished binding never holds a null view.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivitySeriesDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBackSeries;

  @NonNull
  public final Button btnFavoriteSeries;

  @NonNull
  public final ImageView imgSeriesBackdrop;

  @NonNull
  public final ImageView imgSeriesPoster;

  @NonNull
  public final ListView listEpisodes;

  @NonNull
  public final ListView listSeasons;

  @NonNull
  public final TextView txtEpisodesTitle;

  @NonNull
  public final TextView txtSeriesMeta;

  @NonNull
  public final TextView txtSeriesPath;

  @NonNull
  public final TextView txtSeriesSynopsis;

  @NonNull
  public final TextView txtSeriesTitle;

  /**
   * Private, so instances come only from bind, and only after every lookup has succeeded.
   */
  private ActivitySeriesDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnBackSeries, @NonNull Button btnFavoriteSeries,
      @NonNull ImageView imgSeriesBackdrop, @NonNull ImageView imgSeriesPoster,
      @NonNull ListView listEpisodes, @NonNull ListView listSeasons,
      @NonNull TextView txtEpisodesTitle, @NonNull TextView txtSeriesMeta,
      @NonNull TextView txtSeriesPath, @NonNull TextView txtSeriesSynopsis,
      @NonNull TextView txtSeriesTitle) {
    this.rootView = rootView;
    this.btnBackSeries = btnBackSeries;
    this.btnFavoriteSeries = btnFavoriteSeries;
    this.imgSeriesBackdrop = imgSeriesBackdrop;
    this.imgSeriesPoster = imgSeriesPoster;
    this.listEpisodes = listEpisodes;
    this.listSeasons = listSeasons;
    this.txtEpisodesTitle = txtEpisodesTitle;
    this.txtSeriesMeta = txtSeriesMeta;
    this.txtSeriesPath = txtSeriesPath;
    this.txtSeriesSynopsis = txtSeriesSynopsis;
    this.txtSeriesTitle = txtSeriesTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Creates a parentless tree that the caller attaches through getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the parent supply layout parameters. Attaching
    // is left to addView so that every path still ends in bind.
    View root = inflater.inflate(R.layout.activity_series_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesDetailBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order and stop at the first miss. For example, if the first five
    // views are found but listSeasons is absent, id still equals R.id.listSeasons when the break
    // happens, the message carries that name, and the five text views are never searched.
    missingId: {
      id = R.id.btnBackSeries;
      // The generic lookup returns whatever type the assignment asks for. If the view carrying
      // this id is not an ImageButton, the assignment throws ClassCastException instead of
      // returning null.
      ImageButton btnBackSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnBackSeries == null) {
        break missingId;
      }

      id = R.id.btnFavoriteSeries;
      Button btnFavoriteSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoriteSeries == null) {
        break missingId;
      }

      id = R.id.imgSeriesBackdrop;
      ImageView imgSeriesBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (imgSeriesBackdrop == null) {
        break missingId;
      }

      id = R.id.imgSeriesPoster;
      ImageView imgSeriesPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgSeriesPoster == null) {
        break missingId;
      }

      id = R.id.listEpisodes;
      ListView listEpisodes = ViewBindings.findChildViewById(rootView, id);
      if (listEpisodes == null) {
        break missingId;
      }

      id = R.id.listSeasons;
      ListView listSeasons = ViewBindings.findChildViewById(rootView, id);
      if (listSeasons == null) {
        break missingId;
      }

      id = R.id.txtEpisodesTitle;
      TextView txtEpisodesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtEpisodesTitle == null) {
        break missingId;
      }

      id = R.id.txtSeriesMeta;
      TextView txtSeriesMeta = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesMeta == null) {
        break missingId;
      }

      id = R.id.txtSeriesPath;
      TextView txtSeriesPath = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesPath == null) {
        break missingId;
      }

      id = R.id.txtSeriesSynopsis;
      TextView txtSeriesSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesSynopsis == null) {
        break missingId;
      }

      id = R.id.txtSeriesTitle;
      TextView txtSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesTitle == null) {
        break missingId;
      }

      // Only the root is cast here, and it must be a FrameLayout, or this throws
      // ClassCastException.
      return new ActivitySeriesDetailBinding((FrameLayout) rootView, btnBackSeries,
          btnFavoriteSeries, imgSeriesBackdrop, imgSeriesPoster, listEpisodes, listSeasons,
          txtEpisodesTitle, txtSeriesMeta, txtSeriesPath, txtSeriesSynopsis, txtSeriesTitle);
    }
    // Reached only through a break, so id names the first view that was not found. The exception
    // is a NullPointerException that carries a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
