/*
 * Wraps the activity_trocar_lista layout, whose LinearLayout root holds four MaterialButtons.
 * inflate builds the tree and passes it to bind. bind finds each button by id and returns a filled
 * instance, or throws naming the first one that is missing.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.garbevan.ultimate.R;

public final class ActivityTrocarListaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnP2cine;

  @NonNull
  public final MaterialButton btnPro;

  @NonNull
  public final MaterialButton btnSuper;

  @NonNull
  public final MaterialButton btnTvPlay;

  private ActivityTrocarListaBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnP2cine, @NonNull MaterialButton btnPro,
      @NonNull MaterialButton btnSuper, @NonNull MaterialButton btnTvPlay) {
    this.rootView = rootView;
    this.btnP2cine = btnP2cine;
    this.btnPro = btnPro;
    this.btnSuper = btnSuper;
    this.btnTvPlay = btnTvPlay;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTrocarListaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching it anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTrocarListaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params at this point; attaching happens just below if
    // requested.
    View root = inflater.inflate(R.layout.activity_trocar_lista, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is not stored in a second field. It is only cast when the binding is built and is
   * exposed through getRoot.
   */
  @NonNull
  public static ActivityTrocarListaBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the shared error path below, with id set to that view.
    int id;
    missingId: {
      // id is set before each lookup so that the error path reports the button that was not found.
      id = R.id.btnP2cine;
      MaterialButton btnP2cine = ViewBindings.findChildViewById(rootView, id);
      if (btnP2cine == null) {
        break missingId;
      }

      id = R.id.btnPro;
      MaterialButton btnPro = ViewBindings.findChildViewById(rootView, id);
      if (btnPro == null) {
        break missingId;
      }

      id = R.id.btnSuper;
      MaterialButton btnSuper = ViewBindings.findChildViewById(rootView, id);
      if (btnSuper == null) {
        break missingId;
      }

      id = R.id.btnTvPlay;
      MaterialButton btnTvPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnTvPlay == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException here, after all four buttons
      // were found.
      return new ActivityTrocarListaBinding((LinearLayout) rootView, btnP2cine, btnPro, btnSuper,
          btnTvPlay);
    }
    // For example, a missing btnTvPlay gives the message "Missing required view with ID:
    // com.garbevan.ultimate:id/btnTvPlay".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
