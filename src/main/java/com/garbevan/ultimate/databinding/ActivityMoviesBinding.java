/*
 * Binds the movies screen layout, inflated from R.layout.activity_movies. bind searches for
 * twenty-one required child views: the search box, the category list, the movie grid, and a detail
 * overlay with its images, texts and action buttons. It stores them in final public fields beside
 * the FrameLayout root. Callers inflate or bind once and then reach views through the fields. A
 * missing id aborts binding with a NullPointerException naming that resource, so a partial binding
 * never exists.
 */
package com.garbevan.ultimate.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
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

public final class ActivityMoviesBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button btnCloseMovieDetail;

  @NonNull
  public final Button btnFavoriteMovie;

  @NonNull
  public final Button btnMovieAudio;

  @NonNull
  public final Button btnWatchMovie;

  @NonNull
  public final EditText editMovieSearch;

  @NonNull
  public final ImageView imgDetailBackdrop;

  @NonNull
  public final ImageView imgDetailPoster;

  @NonNull
  public final ListView listMovieCategories;

  /**
   * The field keeps its name listMovies but holds a GridView; the layout must declare a GridView
   * at this id for the lookup's assignment to succeed.
   */
  @NonNull
  public final GridView listMovies;

  @NonNull
  public final LinearLayout movieCategoryPanel;

  /**
   * This is a FrameLayout found among the root's descendants, so it is a separate view from the
   * FrameLayout root.
   */
  @NonNull
  public final FrameLayout movieDetailOverlay;

  @NonNull
  public final LinearLayout movieListPanel;

  @NonNull
  public final LinearLayout movieMainContent;

  @NonNull
  public final LinearLayout relatedMoviesContainer;

  @NonNull
  public final TextView txtDetailMeta;

  @NonNull
  public final TextView txtDetailPath;

  @NonNull
  public final TextView txtDetailSynopsis;

  @NonNull
  public final TextView txtDetailTitle;

  @NonNull
  public final TextView txtMovieCategoriesTitle;

  @NonNull
  public final TextView txtMovieTitle;

  @NonNull
  public final TextView txtRelatedMoviesTitle;

  /**
   * The constructor is private, so the only way to build an instance is through bind, after every
   * view has passed its null check.
   */
  private ActivityMoviesBinding(@NonNull FrameLayout rootView,
      @NonNull Button btnCloseMovieDetail, @NonNull Button btnFavoriteMovie,
      @NonNull Button btnMovieAudio, @NonNull Button btnWatchMovie,
      @NonNull EditText editMovieSearch, @NonNull ImageView imgDetailBackdrop,
      @NonNull ImageView imgDetailPoster, @NonNull ListView listMovieCategories,
      @NonNull GridView listMovies, @NonNull LinearLayout movieCategoryPanel,
      @NonNull FrameLayout movieDetailOverlay, @NonNull LinearLayout movieListPanel,
      @NonNull LinearLayout movieMainContent, @NonNull LinearLayout relatedMoviesContainer,
      @NonNull TextView txtDetailMeta, @NonNull TextView txtDetailPath,
      @NonNull TextView txtDetailSynopsis, @NonNull TextView txtDetailTitle,
      @NonNull TextView txtMovieCategoriesTitle, @NonNull TextView txtMovieTitle,
      @NonNull TextView txtRelatedMoviesTitle) {
    this.rootView = rootView;
    this.btnCloseMovieDetail = btnCloseMovieDetail;
    this.btnFavoriteMovie = btnFavoriteMovie;
    this.btnMovieAudio = btnMovieAudio;
    this.btnWatchMovie = btnWatchMovie;
    this.editMovieSearch = editMovieSearch;
    this.imgDetailBackdrop = imgDetailBackdrop;
    this.imgDetailPoster = imgDetailPoster;
    this.listMovieCategories = listMovieCategories;
    this.listMovies = listMovies;
    this.movieCategoryPanel = movieCategoryPanel;
    this.movieDetailOverlay = movieDetailOverlay;
    this.movieListPanel = movieListPanel;
    this.movieMainContent = movieMainContent;
    this.relatedMoviesContainer = relatedMoviesContainer;
    this.txtDetailMeta = txtDetailMeta;
    this.txtDetailPath = txtDetailPath;
    this.txtDetailSynopsis = txtDetailSynopsis;
    this.txtDetailTitle = txtDetailTitle;
    this.txtMovieCategoriesTitle = txtMovieCategoriesTitle;
    this.txtMovieTitle = txtMovieTitle;
    this.txtRelatedMoviesTitle = txtRelatedMoviesTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the returned root is unattached and has no container layout
    // parameters; the caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMoviesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so the inflater returns the layout root that bind expects. When
    // parent is given, it is used only to generate the root's layout parameters.
    View root = inflater.inflate(R.layout.activity_movies, parent, false);
    if (attachToParent) {
      // Requires parent to be non-null whenever attachToParent is true; otherwise this line throws
      // a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMoviesBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is not found.
    int id;
    // Views are searched in field order and id is updated before each search. The reported id is
    // therefore the first missing one in that order: with editMovieSearch and txtMovieTitle both
    // absent, the error names editMovieSearch.
    missingId: {
      id = R.id.btnCloseMovieDetail;
      // findChildViewById returns a generic type, so a view of the wrong class under this id
      // throws ClassCastException at the assignment instead of reaching the null check.
      Button btnCloseMovieDetail = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseMovieDetail == null) {
        break missingId;
      }

      id = R.id.btnFavoriteMovie;
      Button btnFavoriteMovie = ViewBindings.findChildViewById(rootView, id);
      if (btnFavoriteMovie == null) {
        break missingId;
      }

      id = R.id.btnMovieAudio;
      Button btnMovieAudio = ViewBindings.findChildViewById(rootView, id);
      if (btnMovieAudio == null) {
        break missingId;
      }

      id = R.id.btnWatchMovie;
      Button btnWatchMovie = ViewBindings.findChildViewById(rootView, id);
      if (btnWatchMovie == null) {
        break missingId;
      }

      id = R.id.editMovieSearch;
      EditText editMovieSearch = ViewBindings.findChildViewById(rootView, id);
      if (editMovieSearch == null) {
        break missingId;
      }

      id = R.id.imgDetailBackdrop;
      ImageView imgDetailBackdrop = ViewBindings.findChildViewById(rootView, id);
      if (imgDetailBackdrop == null) {
        break missingId;
      }

      id = R.id.imgDetailPoster;
      ImageView imgDetailPoster = ViewBindings.findChildViewById(rootView, id);
      if (imgDetailPoster == null) {
        break missingId;
      }

      id = R.id.listMovieCategories;
      ListView listMovieCategories = ViewBindings.findChildViewById(rootView, id);
      if (listMovieCategories == null) {
        break missingId;
      }

      id = R.id.listMovies;
      // The cast to GridView happens implicitly at this assignment. A ListView or other widget at
      // R.id.listMovies would fail here even though the id exists.
      GridView listMovies = ViewBindings.findChildViewById(rootView, id);
      if (listMovies == null) {
        break missingId;
      }

      id = R.id.movieCategoryPanel;
      LinearLayout movieCategoryPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieCategoryPanel == null) {
        break missingId;
      }

      id = R.id.movieDetailOverlay;
      FrameLayout movieDetailOverlay = ViewBindings.findChildViewById(rootView, id);
      if (movieDetailOverlay == null) {
        break missingId;
      }

      id = R.id.movieListPanel;
      LinearLayout movieListPanel = ViewBindings.findChildViewById(rootView, id);
      if (movieListPanel == null) {
        break missingId;
      }

      id = R.id.movieMainContent;
      LinearLayout movieMainContent = ViewBindings.findChildViewById(rootView, id);
      if (movieMainContent == null) {
        break missingId;
      }

      id = R.id.relatedMoviesContainer;
      LinearLayout relatedMoviesContainer = ViewBindings.findChildViewById(rootView, id);
      if (relatedMoviesContainer == null) {
        break missingId;
      }

      id = R.id.txtDetailMeta;
      TextView txtDetailMeta = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailMeta == null) {
        break missingId;
      }

      id = R.id.txtDetailPath;
      TextView txtDetailPath = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailPath == null) {
        break missingId;
      }

      id = R.id.txtDetailSynopsis;
      TextView txtDetailSynopsis = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailSynopsis == null) {
        break missingId;
      }

      id = R.id.txtDetailTitle;
      TextView txtDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtDetailTitle == null) {
        break missingId;
      }

      id = R.id.txtMovieCategoriesTitle;
      TextView txtMovieCategoriesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtMovieCategoriesTitle == null) {
        break missingId;
      }

      id = R.id.txtMovieTitle;
      TextView txtMovieTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtMovieTitle == null) {
        break missingId;
      }

      id = R.id.txtRelatedMoviesTitle;
      TextView txtRelatedMoviesTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtRelatedMoviesTitle == null) {
        break missingId;
      }

      // Runs only after all twenty-one lookups succeeded. The root cast still throws
      // ClassCastException if the bound view is not a FrameLayout.
      return new ActivityMoviesBinding((FrameLayout) rootView, btnCloseMovieDetail,
          btnFavoriteMovie, btnMovieAudio, btnWatchMovie, editMovieSearch, imgDetailBackdrop,
          imgDetailPoster, listMovieCategories, listMovies, movieCategoryPanel, movieDetailOverlay,
          movieListPanel, movieMainContent, relatedMoviesContainer, txtDetailMeta, txtDetailPath,
          txtDetailSynopsis, txtDetailTitle, txtMovieCategoriesTitle, txtMovieTitle,
          txtRelatedMoviesTitle);
    }
    // Resolves the failing integer id to its package:type/entry name, so the exception message
    // points at the layout entry that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
