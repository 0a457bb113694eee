package com.garbevan.ultimate

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garbevan.ultimate.network.MovieItem

class MoviesActivity : GarbevanActivity(), ContentPreloadManager.CatalogListener {

    private lateinit var txtTitle: TextView
    private lateinit var editSearch: EditText

    private lateinit var txtDetailTitle: TextView
    private lateinit var txtDetailPath: TextView
    private lateinit var txtDetailMeta: TextView
    private lateinit var txtDetailSynopsis: TextView
    private lateinit var btnWatchMovie: Button
    private lateinit var btnCloseMovieDetail: Button
    private lateinit var btnMovieAudio: Button
    private lateinit var btnFavoriteMovie: Button
    private lateinit var movieActionsScroll: HorizontalScrollView
    private lateinit var imgDetailPoster: ImageView
    private lateinit var txtRelatedMoviesTitle: TextView
    private lateinit var relatedMoviesContainer: LinearLayout
    private var kidsMode = false
    private var hotMode = false
    private var detailMovie: MovieItem? = null

    private fun setupDetailActions() {
        val palette = GarbevanTheme.current(this)
        txtRelatedMoviesTitle.setTextColor(palette.color(palette.accent))

        val actionButtons = listOf(btnFavoriteMovie, btnMovieAudio, btnCloseMovieDetail, btnWatchMovie)
        actionButtons.forEach { button ->
            button.backgroundTintList = null
            button.stateListAnimator = null
            styleMovieDetailButton(button, false)
            button.setOnFocusChangeListener { view, hasFocus ->
                val actionButton = view as Button
                styleMovieDetailButton(actionButton, hasFocus)
                if (hasFocus) {
                    // Posted so the scroll runs after the current layout pass. Example: a button
                    // at left 8dp gives -4dp, which is clamped to 0, so the first button never
                    // scrolls to a negative offset.
                    movieActionsScroll.post {
                        movieActionsScroll.smoothScrollTo((actionButton.left - dpToPx(12)).coerceAtLeast(0), 0)
                    }
                }
                // Text size is changed after the restyle, so focus also enlarges the label by one
                // point.
                actionButton.textSize = if (hasFocus) 15f else 14f
            }
        }

        btnWatchMovie.setOnClickListener {
            // Does nothing while no movie is shown in the detail panel.
            detailMovie?.let { showWatchOptions(it) }
        }
        btnCloseMovieDetail.setOnClickListener {
            hideMovieDetails()
        }
        btnMovieAudio.setOnClickListener {
            showAudioSubtitleOptions()
        }
        btnFavoriteMovie.setOnClickListener {
            toggleFavoriteMovie()
        }
    }

    /**
     * The default reads the live focus state, so callers outside a focus callback can omit it.
     */
    private fun styleMovieDetailButton(button: Button, hasFocus: Boolean = button.hasFocus()) {
        val uiPalette = GarbevanTheme.current(this)
        // The saved state of the favorite button is read from its label, so the label must be
        // updated before this is called.
        val isSavedFav = button == btnFavoriteMovie && button.text.toString().equals("Salvo", ignoreCase = true)
        val goldText = Color.rgb(255, 216, 77)
        button.setTextColor(when {
            // Gold text applies only when unfocused; a focused saved favorite uses the normal
            // focus colors.
            isSavedFav && !hasFocus -> goldText
            hasFocus && !uiPalette.isLight() -> Color.WHITE
            else -> uiPalette.color(uiPalette.text)
        })
        val drawable = GradientDrawable().apply {
            cornerRadius = dpToPx(8).toFloat()
            setColor(uiPalette.color(if (hasFocus) uiPalette.focusFill else uiPalette.card))
            // Focus is shown by a 3dp stroke in the focus color instead of the 1dp card stroke.
            setStroke(dpToPx(if (hasFocus) 3 else 1), uiPalette.color(if (hasFocus) uiPalette.focus else uiPalette.cardStroke))
        }
        button.background = drawable
    }

    private fun applySpecialLayoutIfNeeded() {
        val movieMainContent = findViewById<View>(R.id.movieMainContent)
        val movieCategoryPanel = findViewById<View>(R.id.movieCategoryPanel)
        val movieListPanel = findViewById<View>(R.id.movieListPanel)
        val categoryTitle = findViewById<TextView>(R.id.txtMovieCategoriesTitle)

        // kidsMode is checked first, so it wins when both flags are set. The default branch leaves
        // the title text and search hint unchanged.
        when {
            kidsMode -> {
                movieMainContent.setBackgroundResource(R.drawable.bg_kids_playground)
                // These use #AARRGGBB colors, so the panels stay partly see-through over the
                // background image. B0 is about 69% opacity and 9A is about 60%.
                movieCategoryPanel.setBackgroundColor(Color.parseColor("#B0162343"))
                movieListPanel.setBackgroundColor(Color.parseColor("#9A101A2D"))
                txtTitle.text = "FILMES KIDS"
                txtTitle.setTextColor(Color.parseColor("#FFE66D"))
                categoryTitle.setTextColor(Color.parseColor("#FFE66D"))
                editSearch.hint = "Buscar Kids"
            }
            hotMode -> {
                movieMainContent.setBackgroundResource(R.drawable.bg_hot_photo)
                movieCategoryPanel.setBackgroundColor(Color.parseColor("#B0250008"))
                movieListPanel.setBackgroundColor(Color.parseColor("#9A120105"))
                txtTitle.text = "FILMES HOT +18"
                txtTitle.setTextColor(Color.parseColor("#FFB000"))
                categoryTitle.setTextColor(Color.parseColor("#FFB000"))
                editSearch.hint = "Buscar Hot"
            }
            else -> {
                val uiPalette = GarbevanTheme.current(this)
                movieMainContent.setBackgroundColor(uiPalette.color(uiPalette.root))
                movieCategoryPanel.setBackgroundColor(uiPalette.color(uiPalette.sidebar))
                movieListPanel.setBackgroundColor(uiPalette.color(uiPalette.root))
                txtTitle.setTextColor(uiPalette.color(uiPalette.accent))
                categoryTitle.setTextColor(uiPalette.color(uiPalette.accent))
            }
        }
    }

    private fun applyCompactMobileMovieDetailIfNeeded() {
        // Only touch devices that are not TVs and have a short screen get the compact detail layout.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        val hasTouch = packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        if (isTv || !hasTouch || resources.configuration.screenHeightDp >= 500) return

        val detailContent = findViewById<LinearLayout>(R.id.movieDetailContent)
        val pad = dpToPx(10)
        detailContent.setPadding(pad, pad, pad, pad)

        // These casts assume a LinearLayout parent and throw if the layout file changes it.
        val poster = imgDetailPoster.layoutParams as LinearLayout.LayoutParams
        poster.width = dpToPx(110)
        poster.height = dpToPx(165)
        imgDetailPoster.layoutParams = poster

        val infoPanel = findViewById<LinearLayout>(R.id.movieDetailInfoPanel)
        val infoParams = infoPanel.layoutParams as LinearLayout.LayoutParams
        infoParams.marginStart = dpToPx(12)
        infoPanel.layoutParams = infoParams

        txtDetailTitle.textSize = 20f
        txtDetailTitle.maxLines = 1

        listOf(txtDetailPath, txtDetailMeta).forEach { textView ->
            textView.textSize = 12f
            val params = textView.layoutParams as LinearLayout.LayoutParams
            params.topMargin = dpToPx(3)
            textView.layoutParams = params
        }

        txtDetailSynopsis.textSize = 13f
        txtDetailSynopsis.maxLines = 3
        txtDetailSynopsis.setLineSpacing(0f, 1f)
        val synopsisParams = txtDetailSynopsis.layoutParams as LinearLayout.LayoutParams
        synopsisParams.topMargin = dpToPx(4)
        txtDetailSynopsis.layoutParams = synopsisParams

        txtRelatedMoviesTitle.textSize = 14f
        val relatedTitleParams = txtRelatedMoviesTitle.layoutParams as LinearLayout.LayoutParams
        relatedTitleParams.topMargin = dpToPx(3)
        txtRelatedMoviesTitle.layoutParams = relatedTitleParams

        (relatedMoviesContainer.parent as? HorizontalScrollView)?.let { scroll ->
            val params = scroll.layoutParams
            params.height = dpToPx(72)
            scroll.layoutParams = params
        }

        // 46dp fits the 42dp buttons plus the 3dp top padding set on the next line.
        movieActionsScroll.layoutParams = movieActionsScroll.layoutParams.apply { height = dpToPx(46) }
        findViewById<LinearLayout>(R.id.movieActionsContainer).setPadding(0, dpToPx(3), 0, 0)

        listOf(btnFavoriteMovie, btnMovieAudio, btnCloseMovieDetail, btnWatchMovie).forEach { button ->
            val params = button.layoutParams as LinearLayout.LayoutParams
            params.height = dpToPx(42)
            button.layoutParams = params
        }
    }
}
