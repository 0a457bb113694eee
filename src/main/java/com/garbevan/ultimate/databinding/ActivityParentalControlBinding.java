/*
 * Binds the views of the activity_parental_control layout to typed fields, so callers reach the
 * PIN pad, switches, category list, buttons and labels without doing their own lookups. The
 * inflate overloads create the layout and pass it to bind, and bind can also be called on a tree
 * that is already inflated. bind resolves every child by id and builds the instance only when all
 * of them exist; otherwise it throws, naming the first absent id. Every field is final and set
 * once in the private constructor, so a binding always refers to one fixed view tree.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.NumericPinPad;
import com.garbevan.ultimate.R;

public final class ActivityParentalControlBinding implements ViewBinding {
  /**
   * This is the same object that was passed to bind, and getRoot hands it back so the caller can
   * install or attach the whole tree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnParentalLive;

  @NonNull
  public final Button btnParentalMovies;

  @NonNull
  public final Button btnParentalSeries;

  @NonNull
  public final NumericPinPad editPin;

  @NonNull
  public final ListView listParentalCategories;

  /**
   * This is an alias of the root, not a separate child: bind casts rootView instead of searching
   * for it, so this field and getRoot return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout parentalRoot;

  @NonNull
  public final SwitchCompat switchHotHidden;

  @NonNull
  public final SwitchCompat switchParental;

  @NonNull
  public final TextView txtCategoryStatus;

  @NonNull
  public final TextView txtParentalCategoryTitle;

  @NonNull
  public final TextView txtParentalServer;

  @NonNull
  public final TextView txtParentalTitle;

  private ActivityParentalControlBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnParentalLive, @NonNull Button btnParentalMovies,
      @NonNull Button btnParentalSeries, @NonNull NumericPinPad editPin,
      @NonNull ListView listParentalCategories, @NonNull LinearLayout parentalRoot,
      @NonNull SwitchCompat switchHotHidden, @NonNull SwitchCompat switchParental,
      @NonNull TextView txtCategoryStatus, @NonNull TextView txtParentalCategoryTitle,
      @NonNull TextView txtParentalServer, @NonNull TextView txtParentalTitle) {
    this.rootView = rootView;
    this.btnParentalLive = btnParentalLive;
    this.btnParentalMovies = btnParentalMovies;
    this.btnParentalSeries = btnParentalSeries;
    this.editPin = editPin;
    this.listParentalCategories = listParentalCategories;
    this.parentalRoot = parentalRoot;
    this.switchHotHidden = switchHotHidden;
    this.switchParental = switchParental;
    this.txtCategoryStatus = txtCategoryStatus;
    this.txtParentalCategoryTitle = txtParentalCategoryTitle;
    this.txtParentalServer = txtParentalServer;
    this.txtParentalTitle = txtParentalTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityParentalControlBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityParentalControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so inflate returns the layout's own root rather than the
    // parent. A non-null parent still lets the inflater build layout params that match it.
    // Attaching is done separately below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_parental_control, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Routing through bind means an inflated layout that lacks a required view fails here with the
    // same exception as a direct bind call.
    return bind(root);
  }

  @NonNull
  public static ActivityParentalControlBinding bind(@NonNull View rootView) {
    // Each step stores its id here before searching. When a lookup returns null and breaks out of
    // the labeled block, id still holds the missing view's id, so the error reports the first
    // absent view in this order.
    int id;
    missingId: {
      id = R.id.btnParentalLive;
      Button btnParentalLive = ViewBindings.findChildViewById(rootView, id);
      if (btnParentalLive == null) {
        break missingId;
      }

      id = R.id.btnParentalMovies;
      Button btnParentalMovies = ViewBindings.findChildViewById(rootView, id);
      if (btnParentalMovies == null) {
        break missingId;
      }

      id = R.id.btnParentalSeries;
      Button btnParentalSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnParentalSeries == null) {
        break missingId;
      }

      id = R.id.editPin;
      NumericPinPad editPin = ViewBindings.findChildViewById(rootView, id);
      if (editPin == null) {
        break missingId;
      }

      id = R.id.listParentalCategories;
      ListView listParentalCategories = ViewBindings.findChildViewById(rootView, id);
      if (listParentalCategories == null) {
        break missingId;
      }

      // findChildViewById searches only the descendants of rootView, never rootView itself, so the
      // view carrying the root id is taken by a cast. A root that is not a LinearLayout throws
      // ClassCastException here, after the buttons, PIN pad and list were already found.
      LinearLayout parentalRoot = (LinearLayout) rootView;

      id = R.id.switchHotHidden;
      SwitchCompat switchHotHidden = ViewBindings.findChildViewById(rootView, id);
      if (switchHotHidden == null) {
        break missingId;
      }

      id = R.id.switchParental;
      SwitchCompat switchParental = ViewBindings.findChildViewById(rootView, id);
      if (switchParental == null) {
        break missingId;
      }

      id = R.id.txtCategoryStatus;
      TextView txtCategoryStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtCategoryStatus == null) {
        break missingId;
      }

      id = R.id.txtParentalCategoryTitle;
      TextView txtParentalCategoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtParentalCategoryTitle == null) {
        break missingId;
      }

      id = R.id.txtParentalServer;
      TextView txtParentalServer = ViewBindings.findChildViewById(rootView, id);
      if (txtParentalServer == null) {
        break missingId;
      }

      id = R.id.txtParentalTitle;
      TextView txtParentalTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtParentalTitle == null) {
        break missingId;
      }

      return new ActivityParentalControlBinding((LinearLayout) rootView, btnParentalLive,
          btnParentalMovies, btnParentalSeries, editPin, listParentalCategories, parentalRoot,
          switchHotHidden, switchParental, txtCategoryStatus, txtParentalCategoryTitle,
          txtParentalServer, txtParentalTitle);
    }
    // This is reached only through a break. getResourceName turns the numeric id into its
    // package:type/entry name, so a missing switchParental gives a message ending in
    // id/switchParental.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
