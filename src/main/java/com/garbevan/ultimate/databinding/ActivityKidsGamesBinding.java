/*
 * Holds typed references to the views of the activity_kids_games layout: six GameMenuCardView
 * entries, a sound button, a GridLayout, two text views and the FrameLayout root. The inflate
 * methods build the hierarchy and pass its root to bind, and bind can also take an existing root
 * directly. bind searches the root's descendants by ID in alphabetical order of field name and
 * stops at the first absent view, throwing with its resource name. A returned instance has every
 * field set and keeps no state beyond these references.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;
import com.garbevan.ultimate.games.GameMenuCardView;

public final class ActivityKidsGamesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final GameMenuCardView btnGameColor;

  @NonNull
  public final GameMenuCardView btnGameCounting;

  @NonNull
  public final GameMenuCardView btnGameMath;

  @NonNull
  public final GameMenuCardView btnGameMemory;

  @NonNull
  public final GameMenuCardView btnGameOdd;

  @NonNull
  public final GameMenuCardView btnGamePuzzle;

  @NonNull
  public final Button btnGamesSound;

  @NonNull
  public final GridLayout gamesGrid;

  /**
   * The same object as rootView, exposed a second time under the layout root's own ID name.
   */
  @NonNull
  public final FrameLayout kidsGamesRoot;

  @NonNull
  public final TextView txtGamesSubtitle;

  @NonNull
  public final TextView txtGamesTitle;

  /**
   * Private so that instances exist only after bind has confirmed that every view is present;
   * callers never see a partly filled binding.
   */
  private ActivityKidsGamesBinding(@NonNull FrameLayout rootView,
      @NonNull GameMenuCardView btnGameColor, @NonNull GameMenuCardView btnGameCounting,
      @NonNull GameMenuCardView btnGameMath, @NonNull GameMenuCardView btnGameMemory,
      @NonNull GameMenuCardView btnGameOdd, @NonNull GameMenuCardView btnGamePuzzle,
      @NonNull Button btnGamesSound, @NonNull GridLayout gamesGrid,
      @NonNull FrameLayout kidsGamesRoot, @NonNull TextView txtGamesSubtitle,
      @NonNull TextView txtGamesTitle) {
    this.rootView = rootView;
    this.btnGameColor = btnGameColor;
    this.btnGameCounting = btnGameCounting;
    this.btnGameMath = btnGameMath;
    this.btnGameMemory = btnGameMemory;
    this.btnGameOdd = btnGameOdd;
    this.btnGamePuzzle = btnGamePuzzle;
    this.btnGamesSound = btnGamesSound;
    this.gamesGrid = gamesGrid;
    this.kidsGamesRoot = kidsGamesRoot;
    this.txtGamesSubtitle = txtGamesSubtitle;
    this.txtGamesTitle = txtGamesTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityKidsGamesBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the root carries no container layout
    // params until the caller attaches it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityKidsGamesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false means parent only supplies layout params, and addView
    // below does the attaching; when attachToParent is true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.activity_kids_games, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityKidsGamesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Before each search, id is set to that view's ID, so breaking out of the block leaves id
    // pointing at the view that was not found. For example, if btnGameColor through btnGamePuzzle
    // all resolve but btnGamesSound is absent, id equals R.id.btnGamesSound and the later views
    // are not searched.
    missingId: {
      id = R.id.btnGameColor;
      GameMenuCardView btnGameColor = ViewBindings.findChildViewById(rootView, id);
      if (btnGameColor == null) {
        break missingId;
      }

      id = R.id.btnGameCounting;
      GameMenuCardView btnGameCounting = ViewBindings.findChildViewById(rootView, id);
      if (btnGameCounting == null) {
        break missingId;
      }

      id = R.id.btnGameMath;
      GameMenuCardView btnGameMath = ViewBindings.findChildViewById(rootView, id);
      if (btnGameMath == null) {
        break missingId;
      }

      id = R.id.btnGameMemory;
      GameMenuCardView btnGameMemory = ViewBindings.findChildViewById(rootView, id);
      if (btnGameMemory == null) {
        break missingId;
      }

      id = R.id.btnGameOdd;
      GameMenuCardView btnGameOdd = ViewBindings.findChildViewById(rootView, id);
      if (btnGameOdd == null) {
        break missingId;
      }

      id = R.id.btnGamePuzzle;
      GameMenuCardView btnGamePuzzle = ViewBindings.findChildViewById(rootView, id);
      if (btnGamePuzzle == null) {
        break missingId;
      }

      id = R.id.btnGamesSound;
      Button btnGamesSound = ViewBindings.findChildViewById(rootView, id);
      if (btnGamesSound == null) {
        break missingId;
      }

      id = R.id.gamesGrid;
      GridLayout gamesGrid = ViewBindings.findChildViewById(rootView, id);
      if (gamesGrid == null) {
        break missingId;
      }

      // The root is the view with this ID, so it is cast instead of searched for. Child lookups do
      // not match the root itself, and a search would not find it. A non-FrameLayout root throws
      // ClassCastException here.
      FrameLayout kidsGamesRoot = (FrameLayout) rootView;

      id = R.id.txtGamesSubtitle;
      TextView txtGamesSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGamesSubtitle == null) {
        break missingId;
      }

      id = R.id.txtGamesTitle;
      TextView txtGamesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtGamesTitle == null) {
        break missingId;
      }

      // kidsGamesRoot and the cast rootView are one object passed twice, so getRoot() and
      // kidsGamesRoot always agree.
      return new ActivityKidsGamesBinding((FrameLayout) rootView, btnGameColor, btnGameCounting,
          btnGameMath, btnGameMemory, btnGameOdd, btnGamePuzzle, btnGamesSound, gamesGrid,
          kidsGamesRoot, txtGamesSubtitle, txtGamesTitle);
    }
    // Only reached after a break; getResourceName turns the integer ID into its full resource name
    // for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
