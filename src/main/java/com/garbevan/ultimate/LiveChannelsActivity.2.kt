package com.garbevan.ultimate

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class LiveChannelsActivity : GarbevanActivity() {
    lateinit var txtTitle: TextView
    private lateinit var listChannels: ListView
    private lateinit var gridChannelCards: GridView
    private lateinit var listCategories: ListView
    private var categoryAdapter: CategoryAdapter? = null
    private var channelAdapter: ChannelAdapter? = null
    lateinit var editChannelSearch: EditText

    private lateinit var playerViewStub: ViewStub
    private lateinit var playerFrame: FrameLayout
    private lateinit var playerPanel: LinearLayout
    private lateinit var btnBackFullscreen: ImageButton
    private lateinit var btnRecord: Button
    private lateinit var btnLivePip: Button
    private lateinit var btnLiveCast: Button
    private lateinit var castManager: GarbevanCastManager
    private lateinit var txtNow: TextView
    private lateinit var txtNext: TextView
    private lateinit var txtSynopsis: TextView

    private lateinit var txtActiveChannel: TextView
    private lateinit var txtLiveMaintenance: TextView

    private var selectedCategory = 0
    private var selectedChannel = 0

    var kidsMode = false
    var hotMode = false
    var favoritesOnlyMode = false
    var openFavoritesOnStart = false
    private var kidsKeywords: List<String> = emptyList()
    private var hotKeywords: List<String> = emptyList()
    private var autoOpenFirstSearch = false
    private var isFullscreen = false
    var currentSearch = ""
    var directOpenQuery = ""
    var initialCategoryName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kidsMode = intent.getBooleanExtra("KIDS_MODE", false)
        hotMode = intent.getBooleanExtra("HOT_MODE", false)
        // Keywords are normalised the same way as kids keywords, and blanks are dropped. A missing
        // extra gives an empty list.
        hotKeywords = intent.getStringArrayExtra("HOT_KEYWORDS")
            ?.map { normalizeKidsText(it) }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        openFavoritesOnStart = intent.getBooleanExtra("OPEN_FAVORITES", false)
        // Favourites-only filtering starts on exactly when the activity was asked to open on
        // favourites.
        favoritesOnlyMode = openFavoritesOnStart
        autoOpenFirstSearch = intent.getBooleanExtra("garbevan.auto_open_first", false)
        kidsKeywords = intent.getStringArrayExtra("KIDS_KEYWORDS")
            ?.map { normalizeKidsText(it) }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        currentSearch = intent.getStringExtra("garbevan.initial_search").orEmpty().trim()
        directOpenQuery = intent.getStringExtra("garbevan.direct_open_query").orEmpty().trim()
        initialCategoryName = intent.getStringExtra("garbevan.initial_category").orEmpty().trim()

        setContentView(R.layout.activity_live_channels)
        txtTitle = findViewById(R.id.txtTitle)
        listChannels = findViewById(R.id.listChannels)
        gridChannelCards = findViewById(R.id.gridChannelCards)
        listCategories = findViewById(R.id.listCategories)
        editChannelSearch = findViewById(R.id.editChannelSearch)
        if (currentSearch.isNotBlank()) {
            editChannelSearch.setText(currentSearch)
            // Puts the cursor after the prefilled text.
            editChannelSearch.setSelection(editChannelSearch.text.length)
        }
        playerViewStub = findViewById(R.id.playerViewStub)
        playerFrame = findViewById(R.id.playerFrame)
        playerPanel = findViewById(R.id.playerPanel)
        btnBackFullscreen = findViewById(R.id.btnBackFullscreen)
        btnRecord = findViewById(R.id.btnRecord)
        btnLivePip = findViewById(R.id.btnLivePip)
        btnLiveCast = findViewById(R.id.btnLiveCast)
        castManager = GarbevanCastManager(this)
        txtNow = findViewById(R.id.txtNow)
        txtNext = findViewById(R.id.txtNext)
        txtSynopsis = findViewById(R.id.txtSynopsis)
        txtActiveChannel = findViewById(R.id.txtActiveChannel)
        txtLiveMaintenance = findViewById(R.id.txtLiveMaintenance)
        applySpecialLayoutIfNeeded()
        applyRecordButtonTheme()
        ThemeFocusStyler.attachSearch(editChannelSearch)

        playerFrame.isFocusable = true
        playerFrame.isFocusableInTouchMode = true
        playerFrame.setOnFocusChangeListener { _, hasFocus -> updateMiniPlayerFocus(hasFocus) }
        // Applies the unfocused style before the frame has ever gained focus.
        updateMiniPlayerFocus(false)
        playerFrame.setOnClickListener { openCurrentChannelFullscreen() }
        // Returning false lets the frame's click listener still run, so one tap both shows the PiP
        // button and opens fullscreen.
        playerFrame.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) showLivePipTemporary()
            false
        }
        // Only the key-down of centre/enter is consumed. The matching key-up returns false, so it
        // is not treated as a second press.
        playerFrame.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                openCurrentChannelFullscreen()
                true
            } else false
        }
        // Ignored unless fullscreen, so this button never enters fullscreen, only leaves it.
        btnBackFullscreen.setOnClickListener { if (isFullscreen) toggleFullscreen() }
        btnRecord.setOnClickListener { handleRecordClick() }
        updateRecordButtonState()

        listCategories.setOnItemClickListener { _, _, position, _ -> selectCategory(position, true) }
        listCategories.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Moves the highlight only for D-pad navigation while the list has focus. Touch
                // selection goes through the item click listener instead.
                if (listCategories.hasFocus() && !listCategories.isInTouchMode) categoryAdapter?.setSelectedPosition(position, listCategories)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listChannels.setOnItemClickListener { _, _, position, _ -> playOrFullscreen(position) }
        // Returning true consumes the long press, so the item click (play or fullscreen) does not
        // also fire.
        listChannels.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteChannel(position)
            true
        }
        // Picture-in-picture needs API 26 (Android O), so the button is hidden on older devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) btnLivePip.visibility = View.GONE
        // Cast starts hidden whatever the API level.
        btnLiveCast.visibility = View.GONE
        btnLivePip.setOnClickListener { enterLivePictureInPicture(true) }
        btnLiveCast.setOnClickListener { castCurrentLiveMedia() }
        gridChannelCards.setOnItemClickListener { _, _, position, _ -> playOrFullscreen(position) }
        gridChannelCards.setOnItemLongClickListener { _, _, position, _ ->
            toggleFavoriteChannel(position)
            true
        }
        // The grid and list share selectedChannel and channelAdapter, so a position means the same
        // channel in either view.
        gridChannelCards.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedChannel = position
                channelAdapter?.setSelectedPosition(position, gridChannelCards)
                previewChannelGuide(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        listChannels.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                selectedChannel = position
                channelAdapter?.setSelectedPosition(position, listChannels)
                previewChannelGuide(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        // On losing focus, the highlight snaps back to the committed category, so a category that
        // was only scrolled over does not stay marked.
        listCategories.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) restoreSelectedCategoryFocus() else categoryAdapter?.setSelectedPosition(selectedCategory, listCategories) }

        // This watcher is attached only after the prefilled search text is set, so the initial
        // setText never triggers scheduleChannelSearch.
        editChannelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                currentSearch = s?.toString().orEmpty().trim()
                scheduleChannelSearch()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })

        setLoadingState()
        // Categories load after a 120 ms delay so the loading state set just above can show first.
        // The activity may finish during that delay, so the callback checks first and skips the
        // load.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing && !isDestroyed) loadCategories()
        }, 120)
    }

    private fun handleRecordClick() {
        // Acts as a toggle. Stopping passes true, while starting takes no argument.
        if (LiveStreamRecording.isRecording()) stopLiveRecording(true) else beginLiveRecording()
    }

}
