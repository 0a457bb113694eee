/*
 * Binds the activity_player layout to typed fields: a FrameLayout root that holds a media3
 * PlayerView, a controls overlay, ten buttons, a seek bar, and position and duration labels. The
 * inflate overloads create the layout and hand it to bind, and bind can also be called directly on
 * an inflated tree. bind looks up all fifteen children by id in a fixed order and constructs the
 * instance only after every lookup succeeds, so no field of a finished binding is null. If any
 * child is absent it throws instead, naming that id.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * No public field aliases the root in this layout, so getRoot is the only way to reach it.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnBackFullscreen;

  @NonNull
  public final Button btnPlayerCast;

  @NonNull
  public final Button btnPlayerContinue;

  @NonNull
  public final Button btnPlayerFloatingPip;

  @NonNull
  public final Button btnPlayerForward;

  @NonNull
  public final Button btnPlayerPip;

  @NonNull
  public final Button btnPlayerRewind;

  @NonNull
  public final Button btnPlayerStop;

  @NonNull
  public final Button btnPlayerVlc;

  /**
   * This overlay is a child container found by id, not the root. Both are FrameLayouts, but they
   * are distinct views.
   */
  @NonNull
  public final FrameLayout playerControlsOverlay;

  /**
   * This is the media3 view found in the tree. The binding only holds the reference and does not
   * attach a player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final SeekBar seekPlayerProgress;

  @NonNull
  public final TextView txtPlayerDuration;

  @NonNull
  public final TextView txtPlayerPosition;

  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton btnBack,
      @NonNull ImageButton btnBackFullscreen, @NonNull Button btnPlayerCast,
      @NonNull Button btnPlayerContinue, @NonNull Button btnPlayerFloatingPip,
      @NonNull Button btnPlayerForward, @NonNull Button btnPlayerPip,
      @NonNull Button btnPlayerRewind, @NonNull Button btnPlayerStop, @NonNull Button btnPlayerVlc,
      @NonNull FrameLayout playerControlsOverlay, @NonNull PlayerView playerView,
      @NonNull SeekBar seekPlayerProgress, @NonNull TextView txtPlayerDuration,
      @NonNull TextView txtPlayerPosition) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnBackFullscreen = btnBackFullscreen;
    this.btnPlayerCast = btnPlayerCast;
    this.btnPlayerContinue = btnPlayerContinue;
    this.btnPlayerFloatingPip = btnPlayerFloatingPip;
    this.btnPlayerForward = btnPlayerForward;
    this.btnPlayerPip = btnPlayerPip;
    this.btnPlayerRewind = btnPlayerRewind;
    this.btnPlayerStop = btnPlayerStop;
    this.btnPlayerVlc = btnPlayerVlc;
    this.playerControlsOverlay = playerControlsOverlay;
    this.playerView = playerView;
    this.seekPlayerProgress = seekPlayerProgress;
    this.txtPlayerDuration = txtPlayerDuration;
    this.txtPlayerPosition = txtPlayerPosition;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no container layout params and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the inflated FrameLayout itself, with layout
    // params generated from parent when one is given. Attaching, if requested, happens next and
    // needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Every child lookup happens in bind, so a layout missing any of the fifteen views fails on
    // this path too.
    return bind(root);
  }

  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // id is updated before each search so that, after a break out of missingId, it still
    // identifies the view that was not found. Only the first missing view in this sequence is ever
    // reported.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnBackFullscreen;
      ImageButton btnBackFullscreen = ViewBindings.findChildViewById(rootView, id);
      if (btnBackFullscreen == null) {
        break missingId;
      }

      id = R.id.btnPlayerCast;
      Button btnPlayerCast = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerCast == null) {
        break missingId;
      }

      id = R.id.btnPlayerContinue;
      Button btnPlayerContinue = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerContinue == null) {
        break missingId;
      }

      id = R.id.btnPlayerFloatingPip;
      Button btnPlayerFloatingPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerFloatingPip == null) {
        break missingId;
      }

      id = R.id.btnPlayerForward;
      Button btnPlayerForward = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerForward == null) {
        break missingId;
      }

      id = R.id.btnPlayerPip;
      Button btnPlayerPip = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerPip == null) {
        break missingId;
      }

      id = R.id.btnPlayerRewind;
      Button btnPlayerRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerRewind == null) {
        break missingId;
      }

      id = R.id.btnPlayerStop;
      Button btnPlayerStop = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerStop == null) {
        break missingId;
      }

      id = R.id.btnPlayerVlc;
      Button btnPlayerVlc = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayerVlc == null) {
        break missingId;
      }

      id = R.id.playerControlsOverlay;
      FrameLayout playerControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playerControlsOverlay == null) {
        break missingId;
      }

      id = R.id.playerView;
      // PlayerView is resolved like any other child, through the generic findChildViewById, so a
      // view with this id but a different class would fail with ClassCastException rather than a
      // missing-view error.
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.seekPlayerProgress;
      SeekBar seekPlayerProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekPlayerProgress == null) {
        break missingId;
      }

      id = R.id.txtPlayerDuration;
      TextView txtPlayerDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtPlayerDuration == null) {
        break missingId;
      }

      id = R.id.txtPlayerPosition;
      TextView txtPlayerPosition = ViewBindings.findChildViewById(rootView, id);
      if (txtPlayerPosition == null) {
        break missingId;
      }

      // The root is cast only here, after all fifteen lookups succeed. A root that is not a
      // FrameLayout therefore surfaces as ClassCastException, and only when every child was
      // present.
      return new ActivityPlayerBinding((FrameLayout) rootView, btnBack, btnBackFullscreen,
          btnPlayerCast, btnPlayerContinue, btnPlayerFloatingPip, btnPlayerForward, btnPlayerPip,
          btnPlayerRewind, btnPlayerStop, btnPlayerVlc, playerControlsOverlay, playerView,
          seekPlayerProgress, txtPlayerDuration, txtPlayerPosition);
    }
    // This runs only after a break. The numeric id becomes its resource name, so a missing
    // seekPlayerProgress yields a message ending in id/seekPlayerProgress, thrown as
    // NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
