/*
 * Binds the activity_radio layout to typed fields: a LinearLayout root with a search box, a
 * station grid, a category panel holding a list, a play/pause button and several status labels.
 * The inflate overloads create the layout and call bind, and bind also accepts a tree that is
 * already inflated. bind finds each child by id in a fixed order and constructs the instance only
 * when all of them exist; otherwise it throws, naming the first id it could not find.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityRadioBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnRadioPlayPause;

  @NonNull
  public final EditText editRadioSearch;

  @NonNull
  public final GridView gridRadioStations;

  @NonNull
  public final ListView listRadioCategories;

  /**
   * This is a child LinearLayout located by id, distinct from the root even though both share the
   * type.
   */
  @NonNull
  public final LinearLayout radioCategoryPanel;

  /**
   * This is the root itself, obtained by a cast in bind. It and getRoot refer to the same object.
   */
  @NonNull
  public final LinearLayout radioRoot;

  @NonNull
  public final TextView txtRadioEmpty;

  @NonNull
  public final TextView txtRadioNowPlaying;

  @NonNull
  public final TextView txtRadioPlaybackState;

  @NonNull
  public final TextView txtRadioTitle;

  private ActivityRadioBinding(@NonNull LinearLayout rootView, @NonNull Button btnRadioPlayPause,
      @NonNull EditText editRadioSearch, @NonNull GridView gridRadioStations,
      @NonNull ListView listRadioCategories, @NonNull LinearLayout radioCategoryPanel,
      @NonNull LinearLayout radioRoot, @NonNull TextView txtRadioEmpty,
      @NonNull TextView txtRadioNowPlaying, @NonNull TextView txtRadioPlaybackState,
      @NonNull TextView txtRadioTitle) {
    this.rootView = rootView;
    this.btnRadioPlayPause = btnRadioPlayPause;
    this.editRadioSearch = editRadioSearch;
    this.gridRadioStations = gridRadioStations;
    this.listRadioCategories = listRadioCategories;
    this.radioCategoryPanel = radioCategoryPanel;
    this.radioRoot = radioRoot;
    this.txtRadioEmpty = txtRadioEmpty;
    this.txtRadioNowPlaying = txtRadioNowPlaying;
    this.txtRadioPlaybackState = txtRadioPlaybackState;
    this.txtRadioTitle = txtRadioTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRadioBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root without container layout params and unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRadioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout's own root, while a non-null parent still
    // shapes its layout params. Attaching happens below and needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_radio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // All id checks live in bind, so this path throws the same missing-view error as calling bind
    // directly.
    return bind(root);
  }

  @NonNull
  public static ActivityRadioBinding bind(@NonNull View rootView) {
    // id is assigned before each lookup, so when a lookup breaks out of missingId the exception
    // names exactly that view. Only the first absent one in this order is reported.
    int id;
    missingId: {
      id = R.id.btnRadioPlayPause;
      Button btnRadioPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnRadioPlayPause == null) {
        break missingId;
      }

      id = R.id.editRadioSearch;
      EditText editRadioSearch = ViewBindings.findChildViewById(rootView, id);
      if (editRadioSearch == null) {
        break missingId;
      }

      id = R.id.gridRadioStations;
      GridView gridRadioStations = ViewBindings.findChildViewById(rootView, id);
      if (gridRadioStations == null) {
        break missingId;
      }

      id = R.id.listRadioCategories;
      ListView listRadioCategories = ViewBindings.findChildViewById(rootView, id);
      if (listRadioCategories == null) {
        break missingId;
      }

      id = R.id.radioCategoryPanel;
      LinearLayout radioCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (radioCategoryPanel == null) {
        break missingId;
      }

      // The root id cannot be found by findChildViewById, which skips rootView itself, so it is
      // cast here instead. Because the cast sits between lookups, a non-LinearLayout root fails
      // only after the first five children are found and before the text views are checked.
      LinearLayout radioRoot = (LinearLayout) rootView;

      id = R.id.txtRadioEmpty;
      TextView txtRadioEmpty = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioEmpty == null) {
        break missingId;
      }

      id = R.id.txtRadioNowPlaying;
      TextView txtRadioNowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioNowPlaying == null) {
        break missingId;
      }

      id = R.id.txtRadioPlaybackState;
      TextView txtRadioPlaybackState = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioPlaybackState == null) {
        break missingId;
      }

      id = R.id.txtRadioTitle;
      TextView txtRadioTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtRadioTitle == null) {
        break missingId;
      }

      // The same root object is passed twice, once as rootView and once as radioRoot.
      return new ActivityRadioBinding((LinearLayout) rootView, btnRadioPlayPause, editRadioSearch,
          gridRadioStations, listRadioCategories, radioCategoryPanel, radioRoot, txtRadioEmpty,
          txtRadioNowPlaying, txtRadioPlaybackState, txtRadioTitle);
    }
    // Reached only through a break. A missing txtRadioEmpty, for instance, produces a message
    // ending in id/txtRadioEmpty.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
