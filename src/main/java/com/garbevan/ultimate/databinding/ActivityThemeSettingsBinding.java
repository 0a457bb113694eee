/*
 * Wraps the activity_theme_settings layout in a typed holder. inflate builds the layout and hands
 * its root to bind, which finds the theme radio group, seven radio buttons and a title by id under
 * a LinearLayout root. Once bind returns, every field is final and non-null. If any view is
 * missing, bind stops at the first one in lookup order and throws with its resource name.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

public final class ActivityThemeSettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton radioAuto;

  @NonNull
  public final RadioButton radioAzul;

  @NonNull
  public final RadioButton radioBasico;

  @NonNull
  public final RadioButton radioClaro;

  @NonNull
  public final RadioButton radioDark;

  /**
   * Found by its own id, just like the buttons. bind never checks that the seven buttons are
   * children of this group.
   */
  @NonNull
  public final RadioGroup radioGroupTheme;

  @NonNull
  public final RadioButton radioNeon;

  @NonNull
  public final RadioButton radioVermelho;

  /**
   * The same object as rootView: bind fills it by casting the root, not by a lookup.
   */
  @NonNull
  public final LinearLayout themeSettingsRoot;

  @NonNull
  public final TextView txtThemeSettingsTitle;

  private ActivityThemeSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton radioAuto, @NonNull RadioButton radioAzul,
      @NonNull RadioButton radioBasico, @NonNull RadioButton radioClaro,
      @NonNull RadioButton radioDark, @NonNull RadioGroup radioGroupTheme,
      @NonNull RadioButton radioNeon, @NonNull RadioButton radioVermelho,
      @NonNull LinearLayout themeSettingsRoot, @NonNull TextView txtThemeSettingsTitle) {
    this.rootView = rootView;
    this.radioAuto = radioAuto;
    this.radioAzul = radioAzul;
    this.radioBasico = radioBasico;
    this.radioClaro = radioClaro;
    this.radioDark = radioDark;
    this.radioGroupTheme = radioGroupTheme;
    this.radioNeon = radioNeon;
    this.radioVermelho = radioVermelho;
    this.themeSettingsRoot = themeSettingsRoot;
    this.txtThemeSettingsTitle = txtThemeSettingsTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching, so the root has no parent-derived layout params.
   */
  @NonNull
  public static ActivityThemeSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityThemeSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the explicit addView
    // below.
    View root = inflater.inflate(R.layout.activity_theme_settings, parent, false);
    // A true attachToParent requires a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are checked in the order written. If both radioAuto and radioNeon are missing, only
   * radioAuto is reported.
   */
  @NonNull
  public static ActivityThemeSettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out to the shared error path below, with id set to that view.
    int id;
    missingId: {
      // id is updated before every lookup so that a break leaves it holding the id that failed.
      id = R.id.radioAuto;
      RadioButton radioAuto = ViewBindings.findChildViewById(rootView, id);
      if (radioAuto == null) {
        break missingId;
      }

      id = R.id.radioAzul;
      RadioButton radioAzul = ViewBindings.findChildViewById(rootView, id);
      if (radioAzul == null) {
        break missingId;
      }

      id = R.id.radioBasico;
      RadioButton radioBasico = ViewBindings.findChildViewById(rootView, id);
      if (radioBasico == null) {
        break missingId;
      }

      id = R.id.radioClaro;
      RadioButton radioClaro = ViewBindings.findChildViewById(rootView, id);
      if (radioClaro == null) {
        break missingId;
      }

      id = R.id.radioDark;
      RadioButton radioDark = ViewBindings.findChildViewById(rootView, id);
      if (radioDark == null) {
        break missingId;
      }

      id = R.id.radioGroupTheme;
      RadioGroup radioGroupTheme = ViewBindings.findChildViewById(rootView, id);
      if (radioGroupTheme == null) {
        break missingId;
      }

      id = R.id.radioNeon;
      RadioButton radioNeon = ViewBindings.findChildViewById(rootView, id);
      if (radioNeon == null) {
        break missingId;
      }

      id = R.id.radioVermelho;
      RadioButton radioVermelho = ViewBindings.findChildViewById(rootView, id);
      if (radioVermelho == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this throws a ClassCastException rather than the
      // missing-view exception.
      LinearLayout themeSettingsRoot = (LinearLayout) rootView;

      id = R.id.txtThemeSettingsTitle;
      TextView txtThemeSettingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtThemeSettingsTitle == null) {
        break missingId;
      }

      // rootView is cast again for the private root field, so rootView and themeSettingsRoot hold
      // the same object.
      return new ActivityThemeSettingsBinding((LinearLayout) rootView, radioAuto, radioAzul,
          radioBasico, radioClaro, radioDark, radioGroupTheme, radioNeon, radioVermelho,
          themeSettingsRoot, txtThemeSettingsTitle);
    }
    // For example, a missing radioNeon produces "Missing required view with ID:
    // com.garbevan.ultimate:id/radioNeon".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
