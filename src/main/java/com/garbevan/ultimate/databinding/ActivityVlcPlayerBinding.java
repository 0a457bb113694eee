/*
 * Binds the VLC player layout to typed references. inflate loads activity_vlc_player and hands its
 * root to bind, which looks up the playback buttons, seek bar, time labels, controls overlay and
 * video surface by id, then passes them to the private constructor. bind either returns a binding
 * with every field set or throws naming the first view it could not find, so code using the fields
 * needs no null checks. The video surface is a libVLC VLCVideoLayout, and the layout must declare
 * that type at vlcVideoLayout for the typed lookup to succeed.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

import org.videolan.libvlc.util.VLCVideoLayout;

public final class ActivityVlcPlayerBinding implements ViewBinding {
  /**
   * Same object that getRoot returns; it is cast from the view given to bind, so that view must be
   * a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnVlcBack;

  @NonNull
  public final Button btnVlcForward;

  @NonNull
  public final Button btnVlcPlay;

  @NonNull
  public final Button btnVlcRewind;

  @NonNull
  public final SeekBar seekVlcProgress;

  @NonNull
  public final TextView txtVlcDuration;

  @NonNull
  public final TextView txtVlcPosition;

  @NonNull
  public final LinearLayout vlcControlsOverlay;

  @NonNull
  public final VLCVideoLayout vlcVideoLayout;

  private ActivityVlcPlayerBinding(@NonNull FrameLayout rootView, @NonNull Button btnVlcBack,
      @NonNull Button btnVlcForward, @NonNull Button btnVlcPlay, @NonNull Button btnVlcRewind,
      @NonNull SeekBar seekVlcProgress, @NonNull TextView txtVlcDuration,
      @NonNull TextView txtVlcPosition, @NonNull LinearLayout vlcControlsOverlay,
      @NonNull VLCVideoLayout vlcVideoLayout) {
    this.rootView = rootView;
    this.btnVlcBack = btnVlcBack;
    this.btnVlcForward = btnVlcForward;
    this.btnVlcPlay = btnVlcPlay;
    this.btnVlcRewind = btnVlcRewind;
    this.seekVlcProgress = seekVlcProgress;
    this.txtVlcDuration = txtVlcDuration;
    this.txtVlcPosition = txtVlcPosition;
    this.vlcControlsOverlay = vlcControlsOverlay;
    this.vlcVideoLayout = vlcVideoLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVlcPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called
   * directly. Inflation passes parent only so the root can receive layout parameters from it.
   */
  @NonNull
  public static ActivityVlcPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_vlc_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVlcPlayerBinding bind(@NonNull View rootView) {
    // Each lookup leaves its id behind so a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block with id still set to the failed identifier, skipping
    // the return. For example, if btnVlcPlay is missing, the button checks stop at the third and
    // the message names btnVlcPlay.
    missingId: {
      id = R.id.btnVlcBack;
      Button btnVlcBack = ViewBindings.findChildViewById(rootView, id);
      if (btnVlcBack == null) {
        break missingId;
      }

      id = R.id.btnVlcForward;
      Button btnVlcForward = ViewBindings.findChildViewById(rootView, id);
      if (btnVlcForward == null) {
        break missingId;
      }

      id = R.id.btnVlcPlay;
      Button btnVlcPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnVlcPlay == null) {
        break missingId;
      }

      id = R.id.btnVlcRewind;
      Button btnVlcRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnVlcRewind == null) {
        break missingId;
      }

      id = R.id.seekVlcProgress;
      SeekBar seekVlcProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekVlcProgress == null) {
        break missingId;
      }

      id = R.id.txtVlcDuration;
      TextView txtVlcDuration = ViewBindings.findChildViewById(rootView, id);
      if (txtVlcDuration == null) {
        break missingId;
      }

      id = R.id.txtVlcPosition;
      TextView txtVlcPosition = ViewBindings.findChildViewById(rootView, id);
      if (txtVlcPosition == null) {
        break missingId;
      }

      id = R.id.vlcControlsOverlay;
      LinearLayout vlcControlsOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vlcControlsOverlay == null) {
        break missingId;
      }

      id = R.id.vlcVideoLayout;
      VLCVideoLayout vlcVideoLayout = ViewBindings.findChildViewById(rootView, id);
      if (vlcVideoLayout == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded. The FrameLayout cast here is the only type
      // check on the root and throws ClassCastException if the root is some other view.
      return new ActivityVlcPlayerBinding((FrameLayout) rootView, btnVlcBack, btnVlcForward,
          btnVlcPlay, btnVlcRewind, seekVlcProgress, txtVlcDuration, txtVlcPosition,
          vlcControlsOverlay, vlcVideoLayout);
    }
    // Converts the numeric id left by the failed lookup into its package:id/entry resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
