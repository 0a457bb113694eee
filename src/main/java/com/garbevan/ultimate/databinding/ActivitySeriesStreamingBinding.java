/*
 * Binds the activity_series_streaming layout to typed fields. Its ten child views are resolved by
 * id, and its LinearLayout root is exposed both through getRoot() and through the seriesRoot
 * field. The inflate overloads build the tree and pass it to bind. bind looks up each child in a
 * fixed order and throws on the first absent id. Unlike the children, seriesRoot is taken directly
 * from the root view, so it never needs a lookup or a null check.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivitySeriesStreamingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editSeriesResultSearch;

  @NonNull
  public final EditText editSeriesSearch;

  @NonNull
  public final GridView gridSeries;

  @NonNull
  public final ImageView imgSeriesTitleLogo;

  @NonNull
  public final ListView listSeriesCategories;

  @NonNull
  public final LinearLayout seriesCategoryPanel;

  @NonNull
  public final LinearLayout seriesListPanel;

  /**
   * Refers to the same object as rootView. It is stored as a separate public field so callers can
   * reach it by name.
   */
  @NonNull
  public final LinearLayout seriesRoot;

  @NonNull
  public final TextView txtSeriesCategoriesHeading;

  @NonNull
  public final TextView txtSeriesLoading;

  @NonNull
  public final TextView txtSeriesTitle;

  /**
   * Private; only bind calls it, once every child lookup has produced a non-null view.
   */
  private ActivitySeriesStreamingBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editSeriesResultSearch, @NonNull EditText editSeriesSearch,
      @NonNull GridView gridSeries, @NonNull ImageView imgSeriesTitleLogo,
      @NonNull ListView listSeriesCategories, @NonNull LinearLayout seriesCategoryPanel,
      @NonNull LinearLayout seriesListPanel, @NonNull LinearLayout seriesRoot,
      @NonNull TextView txtSeriesCategoriesHeading, @NonNull TextView txtSeriesLoading,
      @NonNull TextView txtSeriesTitle) {
    this.rootView = rootView;
    this.editSeriesResultSearch = editSeriesResultSearch;
    this.editSeriesSearch = editSeriesSearch;
    this.gridSeries = gridSeries;
    this.imgSeriesTitleLogo = imgSeriesTitleLogo;
    this.listSeriesCategories = listSeriesCategories;
    this.seriesCategoryPanel = seriesCategoryPanel;
    this.seriesListPanel = seriesListPanel;
    this.seriesRoot = seriesRoot;
    this.txtSeriesCategoriesHeading = txtSeriesCategoriesHeading;
    this.txtSeriesLoading = txtSeriesLoading;
    this.txtSeriesTitle = txtSeriesTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySeriesStreamingBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a tree without a parent; attaching getRoot() is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesStreamingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the parent while passing false for attach lets the parent supply layout parameters.
    // The actual attach is done by addView so that all paths still go through bind.
    View root = inflater.inflate(R.layout.activity_series_streaming, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesStreamingBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break from anywhere inside this block leaves the id
    // of the first missing view for the error message after it.
    missingId: {
      id = R.id.editSeriesResultSearch;
      // If the view with this id is not an EditText, the assignment throws ClassCastException
      // instead of producing null.
      EditText editSeriesResultSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSeriesResultSearch == null) {
        break missingId;
      }

      id = R.id.editSeriesSearch;
      EditText editSeriesSearch = ViewBindings.findChildViewById(rootView, id);
      if (editSeriesSearch == null) {
        break missingId;
      }

      id = R.id.gridSeries;
      GridView gridSeries = ViewBindings.findChildViewById(rootView, id);
      if (gridSeries == null) {
        break missingId;
      }

      id = R.id.imgSeriesTitleLogo;
      ImageView imgSeriesTitleLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgSeriesTitleLogo == null) {
        break missingId;
      }

      id = R.id.listSeriesCategories;
      ListView listSeriesCategories = ViewBindings.findChildViewById(rootView, id);
      if (listSeriesCategories == null) {
        break missingId;
      }

      id = R.id.seriesCategoryPanel;
      LinearLayout seriesCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesCategoryPanel == null) {
        break missingId;
      }

      id = R.id.seriesListPanel;
      LinearLayout seriesListPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesListPanel == null) {
        break missingId;
      }

      // The lookup helper searches only the children of rootView, so the root itself is cast
      // directly rather than searched. Because of this, seriesRoot never causes a break, and id is
      // not updated before this step.
      LinearLayout seriesRoot = (LinearLayout) rootView;

      // Searching continues after seriesRoot. For example, if only txtSeriesLoading is absent, id
      // equals R.id.txtSeriesLoading at the break, and txtSeriesTitle is never looked up.
      id = R.id.txtSeriesCategoriesHeading;
      TextView txtSeriesCategoriesHeading = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesCategoriesHeading == null) {
        break missingId;
      }

      id = R.id.txtSeriesLoading;
      TextView txtSeriesLoading = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesLoading == null) {
        break missingId;
      }

      id = R.id.txtSeriesTitle;
      TextView txtSeriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSeriesTitle == null) {
        break missingId;
      }

      // seriesRoot and the root argument are the same object. Both casts require a LinearLayout
      // root, or they throw ClassCastException.
      return new ActivitySeriesStreamingBinding((LinearLayout) rootView, editSeriesResultSearch,
          editSeriesSearch, gridSeries, imgSeriesTitleLogo, listSeriesCategories,
          seriesCategoryPanel, seriesListPanel, seriesRoot, txtSeriesCategoriesHeading,
          txtSeriesLoading, txtSeriesTitle);
    }
    // Converts id into its resource name so the thrown exception identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
