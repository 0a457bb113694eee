/*
 * Binds the activity_series_streaming_basic layout, whose root is a LinearLayout, to two search
 * fields, a grid, a logo, a category list, two LinearLayout panels and three text views. The
 * inflate overloads build the tree and hand it to bind. bind resolves every child by id and either
 * returns a binding in which all ten fields are set or throws, naming the first id it could not
 * find. The panels are looked up as descendants, so they are separate views from the root returned
 * by getRoot().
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

public final class ActivitySeriesStreamingBasicBinding implements ViewBinding {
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

  @NonNull
  public final TextView txtSeriesCategoriesHeading;

  @NonNull
  public final TextView txtSeriesLoading;

  @NonNull
  public final TextView txtSeriesTitle;

  /**
   * Reached only from bind, after all ten lookups have returned non-null views.
   */
  private ActivitySeriesStreamingBasicBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editSeriesResultSearch, @NonNull EditText editSeriesSearch,
      @NonNull GridView gridSeries, @NonNull ImageView imgSeriesTitleLogo,
      @NonNull ListView listSeriesCategories, @NonNull LinearLayout seriesCategoryPanel,
      @NonNull LinearLayout seriesListPanel, @NonNull TextView txtSeriesCategoriesHeading,
      @NonNull TextView txtSeriesLoading, @NonNull TextView txtSeriesTitle) {
    this.rootView = rootView;
    this.editSeriesResultSearch = editSeriesResultSearch;
    this.editSeriesSearch = editSeriesSearch;
    this.gridSeries = gridSeries;
    this.imgSeriesTitleLogo = imgSeriesTitleLogo;
    this.listSeriesCategories = listSeriesCategories;
    this.seriesCategoryPanel = seriesCategoryPanel;
    this.seriesListPanel = seriesListPanel;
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
  public static ActivitySeriesStreamingBasicBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the new tree detached, so the caller has to attach getRoot() before it can be shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySeriesStreamingBasicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters here; attaching is done by addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_series_streaming_basic, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySeriesStreamingBasicBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id, so after any break the code below this block knows which
    // view failed. For example, if gridSeries is the first view missing, id equals R.id.gridSeries
    // and the two EditTexts found before it are dropped.
    missingId: {
      id = R.id.editSeriesResultSearch;
      // The lookup searches only below rootView. If the view with this id has a type other than
      // EditText, the assignment throws ClassCastException rather than giving null.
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
      // Both panels must be LinearLayouts, because the inferred type of the assignment is checked
      // at runtime.
      LinearLayout seriesCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesCategoryPanel == null) {
        break missingId;
      }

      id = R.id.seriesListPanel;
      LinearLayout seriesListPanel = ViewBindings.findChildViewById(rootView, id);
      if (seriesListPanel == null) {
        break missingId;
      }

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

      // The root cast requires a LinearLayout at the top of the layout; any other root type throws
      // ClassCastException here.
      return new ActivitySeriesStreamingBasicBinding((LinearLayout) rootView, editSeriesResultSearch,
          editSeriesSearch, gridSeries, imgSeriesTitleLogo, listSeriesCategories,
          seriesCategoryPanel, seriesListPanel, txtSeriesCategoriesHeading, txtSeriesLoading,
          txtSeriesTitle);
    }
    // The full resource name makes the failure message identify the absent view rather than a bare
    // numeric id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
