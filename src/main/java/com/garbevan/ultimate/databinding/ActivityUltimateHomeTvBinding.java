/*
 * Binds the home-screen layout activity_ultimate_home_tv to typed references. inflate loads the
 * layout and hands its root to bind, which looks up each required child by id and passes them all
 * to the private constructor. The resulting object holds one public final field per view plus the
 * root, so callers reach views through fields instead of repeated lookups. A binding is built only
 * through inflate or bind. bind either returns a binding with every field set or throws an
 * exception naming the first view it could not find.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garbevan.ultimate.R;

/**
 * Instances are fixed holders: every field is assigned once in the private constructor and never
 * reassigned, so a binding stays tied to the one view tree it was built from.
 */
public final class ActivityUltimateHomeTvBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as homeRoot, because bind casts the root for both.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAtualizar;

  @NonNull
  public final Button btnConfig;

  @NonNull
  public final Button btnFavoritos;

  @NonNull
  public final Button btnFilmes;

  @NonNull
  public final Button btnGravacoes;

  @NonNull
  public final Button btnHot;

  @NonNull
  public final Button btnKids;

  @NonNull
  public final Button btnRadio;

  @NonNull
  public final Button btnSeries;

  @NonNull
  public final Button btnTrocarLista;

  @NonNull
  public final Button btnTv;

  @NonNull
  public final LinearLayout homeBottomInfo;

  @NonNull
  public final TextView homeHighlight1;

  @NonNull
  public final TextView homeHighlight2;

  @NonNull
  public final TextView homeHighlight3;

  @NonNull
  public final TextView homeHighlight4;

  @NonNull
  public final TextView homeHighlight5;

  @NonNull
  public final TextView homeHighlight6;

  /**
   * Image views exist for highlights 2 to 6 only; highlight 1 has a text view but no ImageView
   * field in this binding.
   */
  @NonNull
  public final ImageView homeHighlightImage2;

  @NonNull
  public final ImageView homeHighlightImage3;

  @NonNull
  public final ImageView homeHighlightImage4;

  @NonNull
  public final ImageView homeHighlightImage5;

  @NonNull
  public final ImageView homeHighlightImage6;

  @NonNull
  public final LinearLayout homeHighlightsRow;

  @NonNull
  public final LinearLayout homeMainContent;

  /**
   * Not found by an id lookup but taken from the root itself, so homeRoot and getRoot() give the
   * same LinearLayout.
   */
  @NonNull
  public final LinearLayout homeRoot;

  @NonNull
  public final LinearLayout homeServerInfoBox;

  @NonNull
  public final LinearLayout homeSidebar;

  @NonNull
  public final LinearLayout homeTopBanner;

  @NonNull
  public final ImageView imgHomeBanner1;

  @NonNull
  public final ImageView imgHomeBanner2;

  @NonNull
  public final ImageView imgHomeBanner3;

  @NonNull
  public final ImageView imgHomeLogo;

  @NonNull
  public final TextView txtAppVersionHome;

  @NonNull
  public final TextView txtHomeExpire;

  @NonNull
  public final TextView txtHomeHighlightsTitle;

  @NonNull
  public final TextView txtHomePlan;

  @NonNull
  public final TextView txtNotification;

  @NonNull
  public final TextView txtSyncStatus;

  /**
   * Private, so the only way to build a binding is through bind, which has already checked every
   * argument for null. The argument order must match the call in bind exactly, because many
   * parameters share a type and a swap would still compile.
   */
  private ActivityUltimateHomeTvBinding(@NonNull LinearLayout rootView, @NonNull Button btnAtualizar,
      @NonNull Button btnConfig, @NonNull Button btnFavoritos, @NonNull Button btnFilmes,
      @NonNull Button btnGravacoes, @NonNull Button btnHot, @NonNull Button btnKids,
      @NonNull Button btnRadio, @NonNull Button btnSeries, @NonNull Button btnTrocarLista,
      @NonNull Button btnTv, @NonNull LinearLayout homeBottomInfo, @NonNull TextView homeHighlight1,
      @NonNull TextView homeHighlight2, @NonNull TextView homeHighlight3,
      @NonNull TextView homeHighlight4, @NonNull TextView homeHighlight5,
      @NonNull TextView homeHighlight6, @NonNull ImageView homeHighlightImage2,
      @NonNull ImageView homeHighlightImage3, @NonNull ImageView homeHighlightImage4,
      @NonNull ImageView homeHighlightImage5, @NonNull ImageView homeHighlightImage6,
      @NonNull LinearLayout homeHighlightsRow, @NonNull LinearLayout homeMainContent,
      @NonNull LinearLayout homeRoot, @NonNull LinearLayout homeServerInfoBox,
      @NonNull LinearLayout homeSidebar, @NonNull LinearLayout homeTopBanner,
      @NonNull ImageView imgHomeBanner1, @NonNull ImageView imgHomeBanner2,
      @NonNull ImageView imgHomeBanner3, @NonNull ImageView imgHomeLogo,
      @NonNull TextView txtAppVersionHome, @NonNull TextView txtHomeExpire,
      @NonNull TextView txtHomeHighlightsTitle, @NonNull TextView txtHomePlan,
      @NonNull TextView txtNotification, @NonNull TextView txtSyncStatus) {
    this.rootView = rootView;
    this.btnAtualizar = btnAtualizar;
    this.btnConfig = btnConfig;
    this.btnFavoritos = btnFavoritos;
    this.btnFilmes = btnFilmes;
    this.btnGravacoes = btnGravacoes;
    this.btnHot = btnHot;
    this.btnKids = btnKids;
    this.btnRadio = btnRadio;
    this.btnSeries = btnSeries;
    this.btnTrocarLista = btnTrocarLista;
    this.btnTv = btnTv;
    this.homeBottomInfo = homeBottomInfo;
    this.homeHighlight1 = homeHighlight1;
    this.homeHighlight2 = homeHighlight2;
    this.homeHighlight3 = homeHighlight3;
    this.homeHighlight4 = homeHighlight4;
    this.homeHighlight5 = homeHighlight5;
    this.homeHighlight6 = homeHighlight6;
    this.homeHighlightImage2 = homeHighlightImage2;
    this.homeHighlightImage3 = homeHighlightImage3;
    this.homeHighlightImage4 = homeHighlightImage4;
    this.homeHighlightImage5 = homeHighlightImage5;
    this.homeHighlightImage6 = homeHighlightImage6;
    this.homeHighlightsRow = homeHighlightsRow;
    this.homeMainContent = homeMainContent;
    this.homeRoot = homeRoot;
    this.homeServerInfoBox = homeServerInfoBox;
    this.homeSidebar = homeSidebar;
    this.homeTopBanner = homeTopBanner;
    this.imgHomeBanner1 = imgHomeBanner1;
    this.imgHomeBanner2 = imgHomeBanner2;
    this.imgHomeBanner3 = imgHomeBanner3;
    this.imgHomeLogo = imgHomeLogo;
    this.txtAppVersionHome = txtAppVersionHome;
    this.txtHomeExpire = txtHomeExpire;
    this.txtHomeHighlightsTitle = txtHomeHighlightsTitle;
    this.txtHomePlan = txtHomePlan;
    this.txtNotification = txtNotification;
    this.txtSyncStatus = txtSyncStatus;
  }

  /**
   * Satisfies ViewBinding with a covariant LinearLayout return type, so callers get the layout's
   * root type without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience overload for a standalone tree: with no parent and no attachment, the root gets no
   * layout parameters derived from a container.
   */
  @NonNull
  public static ActivityUltimateHomeTvBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, because parent.addView is
   * called directly.
   */
  @NonNull
  public static ActivityUltimateHomeTvBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent with attachToRoot false. The inflater can then use parent to build
    // layout parameters for the root while still returning the root rather than the parent.
    // Attaching, if wanted, is done explicitly below.
    View root = inflater.inflate(R.layout.activity_ultimate_home_tv, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attachment, so a layout missing a required view throws only after the
    // tree has already been added to parent.
    return bind(root);
  }

  /**
   * Accepts any view, not only one from inflate. The root must be a LinearLayout, or the homeRoot
   * cast throws ClassCastException partway through the lookups.
   */
  @NonNull
  public static ActivityUltimateHomeTvBinding bind(@NonNull View rootView) {
    // Each lookup leaves its id behind so a missing view can be reported by name.
    int id;
    // Labeled block: any failed lookup breaks out of it, skipping the final return and falling
    // through to the throw below, with id still holding the identifier that failed. Lookups run in
    // the order written, so only the first missing view is reported. Example: if btnAtualizar is
    // found but btnConfig is not, id is R.id.btnConfig at the break, and the message names
    // btnConfig even if later views are also absent.
    missingId: {
      id = R.id.btnAtualizar;
      // findChildViewById searches the descendants of rootView and returns null when no view
      // carries the id. The typed local relies on the layout declaring a Button there; otherwise
      // the assignment fails with ClassCastException.
      Button btnAtualizar = ViewBindings.findChildViewById(rootView, id);
      if (btnAtualizar == null) {
        break missingId;
      }

      id = R.id.btnConfig;
      Button btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btnFavoritos;
      Button btnFavoritos = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoritos == null) {
        break missingId;
      }

      id = R.id.btnFilmes;
      Button btnFilmes = ViewBindings.findChildViewById(rootView, id);
      if (btnFilmes == null) {
        break missingId;
      }

      id = R.id.btnGravacoes;
      Button btnGravacoes = ViewBindings.findChildViewById(rootView, id);
      if (btnGravacoes == null) {
        break missingId;
      }

      id = R.id.btnHot;
      Button btnHot = ViewBindings.findChildViewById(rootView, id);
      if (btnHot == null) {
        break missingId;
      }

      id = R.id.btnKids;
      Button btnKids = ViewBindings.findChildViewById(rootView, id);
      if (btnKids == null) {
        break missingId;
      }

      id = R.id.btnRadio;
      Button btnRadio = ViewBindings.findChildViewById(rootView, id);
      if (btnRadio == null) {
        break missingId;
      }

      id = R.id.btnSeries;
      Button btnSeries = ViewBindings.findChildViewById(rootView, id);
      if (btnSeries == null) {
        break missingId;
      }

      id = R.id.btnTrocarLista;
      Button btnTrocarLista = ViewBindings.findChildViewById(rootView, id);
      if (btnTrocarLista == null) {
        break missingId;
      }

      id = R.id.btnTv;
      Button btnTv = ViewBindings.findChildViewById(rootView, id);
      if (btnTv == null) {
        break missingId;
      }

      // Containers are checked the same way as leaf views. Finding a container does not mean its
      // children are present, so each child still gets its own check.
      id = R.id.homeBottomInfo;
      LinearLayout homeBottomInfo = ViewBindings.findChildViewById(rootView, id);
      if (homeBottomInfo == null) {
        break missingId;
      }

      id = R.id.homeHighlight1;
      TextView homeHighlight1 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight1 == null) {
        break missingId;
      }

      id = R.id.homeHighlight2;
      TextView homeHighlight2 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight2 == null) {
        break missingId;
      }

      id = R.id.homeHighlight3;
      TextView homeHighlight3 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight3 == null) {
        break missingId;
      }

      id = R.id.homeHighlight4;
      TextView homeHighlight4 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight4 == null) {
        break missingId;
      }

      id = R.id.homeHighlight5;
      TextView homeHighlight5 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight5 == null) {
        break missingId;
      }

      id = R.id.homeHighlight6;
      TextView homeHighlight6 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlight6 == null) {
        break missingId;
      }

      id = R.id.homeHighlightImage2;
      ImageView homeHighlightImage2 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightImage2 == null) {
        break missingId;
      }

      id = R.id.homeHighlightImage3;
      ImageView homeHighlightImage3 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightImage3 == null) {
        break missingId;
      }

      id = R.id.homeHighlightImage4;
      ImageView homeHighlightImage4 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightImage4 == null) {
        break missingId;
      }

      id = R.id.homeHighlightImage5;
      ImageView homeHighlightImage5 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightImage5 == null) {
        break missingId;
      }

      id = R.id.homeHighlightImage6;
      ImageView homeHighlightImage6 = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightImage6 == null) {
        break missingId;
      }

      id = R.id.homeHighlightsRow;
      LinearLayout homeHighlightsRow = ViewBindings.findChildViewById(rootView, id);
      if (homeHighlightsRow == null) {
        break missingId;
      }

      id = R.id.homeMainContent;
      LinearLayout homeMainContent = ViewBindings.findChildViewById(rootView, id);
      if (homeMainContent == null) {
        break missingId;
      }

      // The root is not among its own descendants, so homeRoot comes from casting rootView. This
      // cast throws ClassCastException if the root is not a LinearLayout, before the remaining
      // lookups run.
      LinearLayout homeRoot = (LinearLayout) rootView;

      id = R.id.homeServerInfoBox;
      LinearLayout homeServerInfoBox = ViewBindings.findChildViewById(rootView, id);
      if (homeServerInfoBox == null) {
        break missingId;
      }

      id = R.id.homeSidebar;
      LinearLayout homeSidebar = ViewBindings.findChildViewById(rootView, id);
      if (homeSidebar == null) {
        break missingId;
      }

      id = R.id.homeTopBanner;
      LinearLayout homeTopBanner = ViewBindings.findChildViewById(rootView, id);
      if (homeTopBanner == null) {
        break missingId;
      }

      id = R.id.imgHomeBanner1;
      ImageView imgHomeBanner1 = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeBanner1 == null) {
        break missingId;
      }

      id = R.id.imgHomeBanner2;
      ImageView imgHomeBanner2 = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeBanner2 == null) {
        break missingId;
      }

      id = R.id.imgHomeBanner3;
      ImageView imgHomeBanner3 = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeBanner3 == null) {
        break missingId;
      }

      id = R.id.imgHomeLogo;
      ImageView imgHomeLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgHomeLogo == null) {
        break missingId;
      }

      id = R.id.txtAppVersionHome;
      TextView txtAppVersionHome = ViewBindings.findChildViewById(rootView, id);
      if (txtAppVersionHome == null) {
        break missingId;
      }

      id = R.id.txtHomeExpire;
      TextView txtHomeExpire = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeExpire == null) {
        break missingId;
      }

      id = R.id.txtHomeHighlightsTitle;
      TextView txtHomeHighlightsTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtHomeHighlightsTitle == null) {
        break missingId;
      }

      id = R.id.txtHomePlan;
      TextView txtHomePlan = ViewBindings.findChildViewById(rootView, id);
      if (txtHomePlan == null) {
        break missingId;
      }

      id = R.id.txtNotification;
      TextView txtNotification = ViewBindings.findChildViewById(rootView, id);
      if (txtNotification == null) {
        break missingId;
      }

      id = R.id.txtSyncStatus;
      TextView txtSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtSyncStatus == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null, so the constructor never receives null.
      // The root is cast again here, to the same LinearLayout already held as homeRoot.
      return new ActivityUltimateHomeTvBinding((LinearLayout) rootView, btnAtualizar, btnConfig,
          btnFavoritos, btnFilmes, btnGravacoes, btnHot, btnKids, btnRadio, btnSeries,
          btnTrocarLista, btnTv, homeBottomInfo, homeHighlight1, homeHighlight2, homeHighlight3,
          homeHighlight4, homeHighlight5, homeHighlight6, homeHighlightImage2, homeHighlightImage3,
          homeHighlightImage4, homeHighlightImage5, homeHighlightImage6, homeHighlightsRow,
          homeMainContent, homeRoot, homeServerInfoBox, homeSidebar, homeTopBanner, imgHomeBanner1,
          imgHomeBanner2, imgHomeBanner3, imgHomeLogo, txtAppVersionHome, txtHomeExpire,
          txtHomeHighlightsTitle, txtHomePlan, txtNotification, txtSyncStatus);
    }
    // Turns the numeric id left by the failed lookup into its resource name, in the form
    // package:id/entry, so the message is readable. The resources come from the root view's
    // context.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException to match the @NonNull contract of the fields: the caller gets
    // an exception instead of a binding with a null view.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
