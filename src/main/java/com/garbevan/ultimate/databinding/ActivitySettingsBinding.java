/*
 * Wraps the activity_settings layout in a typed holder. inflate builds the view tree and passes
 * its root to bind. bind looks up each required child by resource id, then either returns an
 * instance with every field filled or throws. Instances exist only through bind, so the private
 * constructor can rely on every view being present. All fields are final and set once, so a
 * binding keeps pointing at the views it was built from.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Holds the same object as settingsRoot; this is the one getRoot returns.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnAppUpdate;

  @NonNull
  public final Button btnCache;

  @NonNull
  public final Button btnConta;

  @NonNull
  public final Button btnIdioma;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final Button btnParental;

  @NonNull
  public final Button btnPlayer;

  @NonNull
  public final Button btnSeller;

  @NonNull
  public final Button btnStream;

  @NonNull
  public final Button btnTema;

  @NonNull
  public final Button btnTrocarLista;

  /**
   * Not found by id: bind takes it by casting the root view itself, so it is the same instance as
   * rootView.
   */
  @NonNull
  public final ScrollView settingsRoot;

  @NonNull
  public final TextView txtSettingsTitle;

  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnAppUpdate,
      @NonNull Button btnCache, @NonNull Button btnConta, @NonNull Button btnIdioma,
      @NonNull Button btnLogout, @NonNull Button btnParental, @NonNull Button btnPlayer,
      @NonNull Button btnSeller, @NonNull Button btnStream, @NonNull Button btnTema,
      @NonNull Button btnTrocarLista, @NonNull ScrollView settingsRoot,
      @NonNull TextView txtSettingsTitle) {
    this.rootView = rootView;
    this.btnAppUpdate = btnAppUpdate;
    this.btnCache = btnCache;
    this.btnConta = btnConta;
    this.btnIdioma = btnIdioma;
    this.btnLogout = btnLogout;
    this.btnParental = btnParental;
    this.btnPlayer = btnPlayer;
    this.btnSeller = btnSeller;
    this.btnStream = btnStream;
    this.btnTema = btnTema;
    this.btnTrocarLista = btnTrocarLista;
    this.settingsRoot = settingsRoot;
    this.txtSettingsTitle = txtSettingsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the layout root gets no layout params derived
   * from a parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets the inflater build layout params from it,
    // while attaching stays under the control of the check below.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks the children in a fixed order. When several are missing, only the first one in this
   * order is named in the exception.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the shared error path below, with id set to that view.
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the id of the
      // view that was not found.
      id = R.id.btnAppUpdate;
      Button btnAppUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnAppUpdate == null) {
        break missingId;
      }

      id = R.id.btnCache;
      Button btnCache = ViewBindings.findChildViewById(rootView, id);
      if (btnCache == null) {
        break missingId;
      }

      id = R.id.btnConta;
      Button btnConta = ViewBindings.findChildViewById(rootView, id);
      if (btnConta == null) {
        break missingId;
      }

      id = R.id.btnIdioma;
      Button btnIdioma = ViewBindings.findChildViewById(rootView, id);
      if (btnIdioma == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnParental;
      Button btnParental = ViewBindings.findChildViewById(rootView, id);
      if (btnParental == null) {
        break missingId;
      }

      id = R.id.btnPlayer;
      Button btnPlayer = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayer == null) {
        break missingId;
      }

      id = R.id.btnSeller;
      Button btnSeller = ViewBindings.findChildViewById(rootView, id);
      if (btnSeller == null) {
        break missingId;
      }

      id = R.id.btnStream;
      Button btnStream = ViewBindings.findChildViewById(rootView, id);
      if (btnStream == null) {
        break missingId;
      }

      id = R.id.btnTema;
      Button btnTema = ViewBindings.findChildViewById(rootView, id);
      if (btnTema == null) {
        break missingId;
      }

      id = R.id.btnTrocarLista;
      Button btnTrocarLista = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarLista == null) {
        break missingId;
      }

      // A root that is not a ScrollView fails here with a ClassCastException rather than with the
      // missing-view exception.
      ScrollView settingsRoot = (ScrollView) rootView;

      id = R.id.txtSettingsTitle;
      TextView txtSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtSettingsTitle == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((ScrollView) rootView, btnAppUpdate, btnCache, btnConta,
          btnIdioma, btnLogout, btnParental, btnPlayer, btnSeller, btnStream, btnTema,
          btnTrocarLista, settingsRoot, txtSettingsTitle);
    }
    // getResourceName gives the full resource name. For example, a missing btnCache yields the
    // message "Missing required view with ID: com.garbevan.ultimate:id/btnCache" instead of a raw
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
