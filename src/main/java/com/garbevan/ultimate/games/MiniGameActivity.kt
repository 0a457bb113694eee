/*
 * Runs one kids' game with an instructions screen, a play board and a result screen. onCreate
 * binds the views, connects the board callbacks and level buttons, and applies theme, layout and
 * focus order. startGame hands a board built by MiniGameFactory from the chosen type, difficulty
 * and memory category to GameBoardView. For COUNTING and MATH it also starts a CountDownTimer.
 * Board callbacks feed score, progress and tones back into the screen, and completion leads to
 * showResult, which stores the record through GamePreferences. gameTimer, remainingTimeMs,
 * currentProgress and finishedByTimer are shared by the timer, the board callbacks,
 * updateProgressText and showResult.
 */
package com.garbevan.ultimate.games

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.garbevan.ultimate.MobileHomeActivity
import com.garbevan.ultimate.GarbevanActivity
import com.garbevan.ultimate.GarbevanPalette
import com.garbevan.ultimate.GarbevanTheme
import com.garbevan.ultimate.R

/** Tela que hospeda a jogabilidade e a tela de parabéns de um jogo infantil. */
class MiniGameActivity : GarbevanActivity() {

    companion object {
        /** Nome do extra que identifica o tipo de jogo a abrir. */
        const val EXTRA_GAME_TYPE = "GAME_TYPE"
    }

    /**
     * Resolved from the intent extra in onCreate before any UI method runs, since theming, labels,
     * timer and records all branch on it.
     */
    private lateinit var gameType: KidsGameType
    /**
     * Changed by focus or click on the level buttons; it picks the timer length, the factory board
     * and the record slot read and written in showResult.
     */
    private var difficulty = GameDifficulty.EASY
    private var memoryTheme = MemoryTheme.ANIMALS

    private lateinit var board: GameBoardView
    private lateinit var instructionsPanel: LinearLayout
    private lateinit var resultPanel: LinearLayout
    private lateinit var instructionsScroll: ScrollView
    private lateinit var resultScroll: ScrollView
    private lateinit var scoreText: TextView
    private lateinit var progressText: TextView
    private lateinit var recordText: TextView
    private lateinit var soundButton: Button
    private lateinit var memoryThemeButton: Button
    private lateinit var levelButtons: Map<GameDifficulty, Button>

    private var toneGenerator: ToneGenerator? = null
    private var gameTimer: CountDownTimer? = null
    /**
     * Last progress string reported by the board, kept so each timer tick can redraw it next to
     * the clock; cleared at every start.
     */
    private var currentProgress: String = ""
    /**
     * Set only by the timer's onFinish and cleared by startGame; showResult uses it to choose
     * between the timeout title and the congratulations title.
     */
    private var finishedByTimer = false
    /**
     * Seeded with the full duration in startGame and lowered on every tick; forced to 0 for
     * untimed games so updateProgressText shows progress only.
     */
    private var remainingTimeMs = 0L
    private var isMobile = false
    /**
     * Resolved lazily on first use, which happens in applyTheme after setContentView, so the
     * activity context is ready.
     */
    private val palette: GarbevanPalette by lazy { GarbevanTheme.current(this) }

    /** Cria a atividade, carrega recursos e prepara os controles da tela. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableFullScreen()
        // Decides the panel margins and whether focus is moved by code; on mobile no programmatic
        // focus requests are made.
        isMobile = MobileHomeActivity.shouldUseMobileHome(this)
        setContentView(R.layout.activity_mini_game)

        gameType = KidsGameType.from(intent.getStringExtra(EXTRA_GAME_TYPE))
        board = findViewById(R.id.gameBoard)
        instructionsPanel = findViewById(R.id.instructionsPanel)
        resultPanel = findViewById(R.id.resultPanel)
        instructionsScroll = findViewById(R.id.instructionsScroll)
        resultScroll = findViewById(R.id.resultScroll)
        scoreText = findViewById(R.id.txtGameScore)
        progressText = findViewById(R.id.txtGameProgress)
        recordText = findViewById(R.id.txtCurrentRecord)
        soundButton = findViewById(R.id.btnGameSound)
        memoryThemeButton = findViewById(R.id.btnMemoryTheme)
        levelButtons = mapOf(
            GameDifficulty.EASY to findViewById<Button>(R.id.btnLevelEasy),
            GameDifficulty.MEDIUM to findViewById<Button>(R.id.btnLevelMedium),
            GameDifficulty.HARD to findViewById<Button>(R.id.btnLevelHard)
        )

        // Runs only after every lateinit view above is assigned, because it touches the panels and
        // the score, progress and record texts.
        applyTheme()
        applyMobileLayout()
        findViewById<TextView>(R.id.txtGameTitle).text = gameType.title
        findViewById<TextView>(R.id.txtInstructionTitle).text = gameType.title
        findViewById<TextView>(R.id.txtInstructions).text = gameType.instruction
        // A conclusão do tabuleiro abre a tela de parabéns.
        board.isFocusable = false
        // The progress string is stored rather than written directly so the clock suffix added by
        // updateProgressText is not lost between ticks.
        board.onStateChanged = { score, progress ->
            scoreText.text = "Pontos: $score"
            currentProgress = progress
            updateProgressText()
        }
        board.onCorrect = { playTone(true) }
        board.onWrong = { playTone(false) }
        // Cancelling and nulling the timer first keeps a later onFinish from setting
        // finishedByTimer or calling the board after the result is shown.
        board.onGameCompleted = { finalScore ->
            gameTimer?.cancel()
            gameTimer = null
            showResult(finalScore)
        }

        levelButtons.forEach { (level, button) ->
            // Remove a tinta e a animação padrão para que o estilo próprio
            // do nível escolhido prevaleça.
            button.backgroundTintList = null
            button.stateListAnimator = null
            // Moving focus onto a level already selects it, so remote navigation changes
            // difficulty without a click. On focus loss only this button is restyled, keeping its
            // selected look if it is still the current level.
            button.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    difficulty = level
                    updateDifficultyUi()
                } else {
                    styleLevelButton(button, level == difficulty, false)
                }
            }
            button.setOnClickListener {
                difficulty = level
                updateDifficultyUi()
            }
        }
        // The category button exists only for MEMORY; configureFocusOrder reads this visibility,
        // so it must be set before that call.
        memoryThemeButton.visibility = if (gameType == KidsGameType.MEMORY) View.VISIBLE else View.GONE
        bindAction(memoryThemeButton) {
            // The new category is used only at the next startGame; a running board keeps the one
            // it was built with.
            memoryTheme = memoryTheme.next()
            updateMemoryThemeLabel()
        }
        bindAction(findViewById(R.id.btnStartGame)) { startGame() }
        bindAction(soundButton) {
            // Flips the stored preference; playTone and playCompletionTone read it on every call,
            // so the change takes effect at once.
            GamePreferences.setSoundEnabled(this, !GamePreferences.isSoundEnabled(this))
            updateSoundLabel()
        }
        bindAction(findViewById(R.id.btnPlayAgain)) { startGame() }
        bindAction(findViewById(R.id.btnBackToGames)) { finish() }

        updateSoundLabel()
        updateMemoryThemeLabel()
        // Paints the initial EASY selection and fills the record line before the first frame.
        updateDifficultyUi()
        configureFocusOrder()
        // Posted so the request runs after layout; focusing EASY also fires its listener, which
        // reselects EASY.
        if (!isMobile) levelButtons.getValue(GameDifficulty.EASY).post {
            levelButtons.getValue(GameDifficulty.EASY).requestFocus()
        }
    }

    /** Mantém a interface em tela cheia ao recuperar o foco da janela. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) enableFullScreen()
    }

    /** Consome o botão físico de voltar e retorna para a tela anterior. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // BACK and ESCAPE are consumed on both down and up, but only ACTION_DOWN stops the board
        // and closes, so one press finishes once.
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                board.stop()
                finish()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Libera o cronômetro, o tabuleiro e o gerador de tons antes do descarte da atividade. */
    override fun onDestroy() {
        // The timer is cancelled before the board is stopped so a pending onFinish cannot call
        // finishByTimeout on a stopped board.
        gameTimer?.cancel()
        gameTimer = null
        board.stop()
        // Releases the generator created lazily by the tone methods; it stays null if sound was
        // never played.
        toneGenerator?.release()
        toneGenerator = null
        super.onDestroy()
    }

    /** Reinicia o estado da partida e começa um novo jogo. */
    private fun startGame() {
        // Also reached from Play Again; cancelling the old timer keeps two countdowns from writing
        // remainingTimeMs at once.
        gameTimer?.cancel()
        gameTimer = null
        finishedByTimer = false
        currentProgress = ""
        // Must precede startGameTimerIfNeeded, which uses this value as the countdown length, e.g.
        // 90 000 ms on MEDIUM.
        remainingTimeMs = gameDurationMs()
        instructionsScroll.visibility = View.GONE
        resultScroll.visibility = View.GONE
        scoreText.text = "Pontos: 0"
        board.visibility = View.VISIBLE
        // The board is built from the current difficulty and category; later changes to either do
        // not affect this match.
        board.start(MiniGameFactory.create(gameType, difficulty, memoryTheme))
        startGameTimerIfNeeded()
    }

    /** Salva o recorde e exibe a tela de resultado. */
    private fun showResult(score: Int) {
        gameTimer?.cancel()
        gameTimer = null
        // saveRecord reports whether the score was stored as a new record; the stored value is
        // read afterwards so the label shows what is now saved.
        val newRecord = GamePreferences.saveRecord(this, gameType, difficulty, score)
        val record = GamePreferences.record(this, gameType, difficulty)
        findViewById<TextView>(R.id.txtCompletionTitle).text =
            if (finishedByTimer) "TEMPO ENCERRADO" else "PARABÉNS!"
        findViewById<TextView>(R.id.txtFinalScore).text = "Pontuação: $score"
        findViewById<TextView>(R.id.txtFinalRecord).text =
            if (newRecord) "Novo recorde: $record" else "Recorde: $record"
        resultScroll.visibility = View.VISIBLE
        // Posted so focus lands on Play Again after the result panel is laid out.
        if (!isMobile) findViewById<Button>(R.id.btnPlayAgain).post {
            findViewById<Button>(R.id.btnPlayAgain).requestFocus()
        }
        playCompletionTone()
    }

    /** Atualiza a interface após alteração dos seus dados. */
    private fun updateDifficultyUi() {
        levelButtons.forEach { (level, button) ->
            styleLevelButton(button, level == difficulty, button.hasFocus())
        }
        // Timed games also show the duration as m:ss, e.g. MEDIUM gives 90 s, shown as "1:30", and
        // HARD gives 60 s, shown as "1:00".
        recordText.text = buildString {
            append("Recorde: ${GamePreferences.record(this@MiniGameActivity, gameType, difficulty)}")
            if (gameType == KidsGameType.COUNTING || gameType == KidsGameType.MATH) {
                val durationSeconds = gameDurationMs() / 1000
                append("  •  Tempo: ${durationSeconds / 60}:${(durationSeconds % 60).toString().padStart(2, '0')}")
            }
        }
    }

    /** Aplica o estilo visual correspondente ao estado do controle. */
    private fun styleLevelButton(button: Button, selected: Boolean, focused: Boolean) {
        // A new drawable is built on every call. Focus takes precedence over selection, so a
        // focused unselected button still gets focusFill with a 5 px stroke. A selected one gets
        // panel with a 3 px stroke, and any other gets card with a 2 px stroke.
        button.background = GradientDrawable().apply {
            cornerRadius = 10f
            setColor(
                palette.color(
                    when {
                        focused -> palette.focusFill
                        selected -> palette.panel
                        else -> palette.card
                    }
                )
            )
            setStroke(
                if (focused) 5 else if (selected) 3 else 2,
                palette.color(if (focused || selected) palette.focus else palette.cardStroke)
            )
        }
        button.typeface = if (focused || selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        button.setTextColor(palette.color(palette.text))
    }

    /** Estiliza um botão de ação e associa a ação ao clique. */
    private fun bindAction(button: Button, action: () -> Unit) {
        // Clearing the tint and animator lets the GradientDrawable colors show unchanged.
        button.backgroundTintList = null
        button.stateListAnimator = null
        button.setOnFocusChangeListener { _, hasFocus ->
            styleActionButton(button, hasFocus)
            button.typeface = if (hasFocus) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        button.setOnClickListener {
            // Requesting focus on click lets a touch also move the focus highlight, which the
            // focus listener then restyles.
            if (!isMobile) button.requestFocus()
            action()
        }
        // Sets the unfocused look up front, since the focus listener fires only on a later change.
        styleActionButton(button, false)
    }

    /** Aplica o estilo visual correspondente ao estado do controle. */
    private fun styleActionButton(button: Button, focused: Boolean) {
        button.background = GradientDrawable().apply {
            cornerRadius = 10f
            setColor(palette.color(if (focused) palette.focusFill else palette.card))
            setStroke(if (focused) 5 else 2, palette.color(if (focused) palette.focus else palette.cardStroke))
        }
        button.setTextColor(palette.color(palette.text))
    }

    /** Aplica as cores do perfil atual a todos os elementos da tela. */
    private fun applyTheme() {
        val root = findViewById<View>(R.id.miniGameRoot)
        root.setBackgroundColor(palette.color(palette.root))
        // Every text is first given the plain text color; the accent and muted colors below
        // overwrite specific views, so this call must come first.
        applyTextTheme(root)
        instructionsPanel.background = themedPanel()
        resultPanel.background = themedPanel()
        listOf(
            findViewById<TextView>(R.id.txtGameTitle),
            findViewById<TextView>(R.id.txtInstructionTitle),
            findViewById<TextView>(R.id.txtResultTitle),
            findViewById<TextView>(R.id.txtCompletionTitle)
        ).forEach { it.setTextColor(palette.color(palette.accent)) }
        listOf(progressText, recordText).forEach { it.setTextColor(palette.color(palette.mutedText)) }
        scoreText.setTextColor(palette.color(palette.text))
    }

    /** Aplica o estilo a todos os textos exibidos. */
    private fun applyTextTheme(view: View) {
        if (view is TextView) view.setTextColor(palette.color(palette.text))
        // Depth-first walk over the whole tree; Buttons are TextViews, so they are recolored too.
        if (view is ViewGroup) for (index in 0 until view.childCount) {
            applyTextTheme(view.getChildAt(index))
        }
    }

    /** Cria o fundo arredondado dos painéis com as cores do tema. */
    private fun themedPanel(): GradientDrawable = GradientDrawable().apply {
        cornerRadius = 18f
        setColor(palette.color(palette.panel))
        setStroke(2, palette.color(palette.cardStroke))
    }

    /** Inicia o cronômetro nos jogos com tempo limite. */
    private fun startGameTimerIfNeeded() {
        // Untimed games get no timer; zeroing the time makes updateProgressText show the bare
        // progress.
        if (gameType != KidsGameType.COUNTING && gameType != KidsGameType.MATH) {
            remainingTimeMs = 0L
            updateProgressText()
            return
        }
        // Ticks every 1000 ms from remainingTimeMs; each tick stores the time left so the label
        // redraws with it.
        gameTimer = object : CountDownTimer(remainingTimeMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                remainingTimeMs = millisUntilFinished
                updateProgressText()
            }

            override fun onFinish() {
                remainingTimeMs = 0L
                // Set before asking the board to finish so any result shown from that point reads
                // the timeout title.
                finishedByTimer = true
                updateProgressText()
                board.finishByTimeout()
            }
        }.also { it.start() }
    }

    /** Duração da partida em milissegundos conforme a dificuldade. */
    private fun gameDurationMs(): Long = when (difficulty) {
        GameDifficulty.EASY -> 120_000L
        GameDifficulty.MEDIUM -> 90_000L
        GameDifficulty.HARD -> 60_000L
    }

    /** Atualiza a interface após alteração dos seus dados. */
    private fun updateProgressText() {
        if (gameType == KidsGameType.COUNTING || gameType == KidsGameType.MATH) {
            // The clock stays visible while a timer exists or time is left. After onFinish the
            // timer reference remains, so "00:00" is shown. After completion the timer is null,
            // and the last remaining time stays frozen in the text.
            if (remainingTimeMs > 0L || gameTimer != null) {
                // Rounds up to whole seconds, e.g. 59 001 ms becomes (59 001 + 999) / 1000 = 60,
                // shown as "01:00"; 0 ms shows "00:00".
                val seconds = ((remainingTimeMs + 999L) / 1000L).coerceAtLeast(0L)
                val key = String.format("%02d:%02d", seconds / 60L, seconds % 60L)
                progressText.text = if (currentProgress.isBlank()) "Tempo: $key"
                else "$currentProgress  •  Tempo: $key"
                return
            }
        }
        progressText.text = currentProgress
    }

    /** Atualiza a interface após alteração dos seus dados. */
    private fun updateSoundLabel() {
        soundButton.text = if (GamePreferences.isSoundEnabled(this)) "Som: ligado" else "Som: desligado"
    }

    /** Atualiza a interface após alteração dos seus dados. */
    private fun updateMemoryThemeLabel() {
        memoryThemeButton.text = "Categoria: ${memoryTheme.title}"
    }

    /** Aplica o ajuste necessário à interface. */
    private fun applyMobileLayout() {
        if (!isMobile) return
        listOf(instructionsPanel, resultPanel).forEach { panel ->
            val params = panel.layoutParams as? FrameLayout.LayoutParams ?: return@forEach
            params.width = FrameLayout.LayoutParams.MATCH_PARENT
            params.leftMargin = dp(14)
            params.rightMargin = dp(14)
            params.topMargin = dp(10)
            params.bottomMargin = dp(10)
            panel.layoutParams = params
            panel.setPadding(dp(20), dp(18), dp(20), dp(18))
        }
    }

    /** Define a ordem de foco para navegação com controle remoto. */
    private fun configureFocusOrder() {
        // Builds an explicit focus graph for remote navigation. Down from EASY and MEDIUM goes to
        // the category button when visible, otherwise to sound. HARD goes down to category or
        // start.
        val easy = levelButtons.getValue(GameDifficulty.EASY)
        val medium = levelButtons.getValue(GameDifficulty.MEDIUM)
        val hard = levelButtons.getValue(GameDifficulty.HARD)
        val start = findViewById<Button>(R.id.btnStartGame)
        val categoryVisible = memoryThemeButton.visibility == View.VISIBLE
        easy.nextFocusRightId = R.id.btnLevelMedium
        easy.nextFocusDownId = if (categoryVisible) R.id.btnMemoryTheme else R.id.btnGameSound
        medium.nextFocusLeftId = R.id.btnLevelEasy
        medium.nextFocusRightId = R.id.btnLevelHard
        medium.nextFocusDownId = if (categoryVisible) R.id.btnMemoryTheme else R.id.btnGameSound
        hard.nextFocusLeftId = R.id.btnLevelMedium
        hard.nextFocusDownId = if (categoryVisible) R.id.btnMemoryTheme else R.id.btnStartGame
        memoryThemeButton.nextFocusUpId = R.id.btnLevelMedium
        memoryThemeButton.nextFocusDownId = R.id.btnGameSound
        soundButton.nextFocusUpId = if (categoryVisible) R.id.btnMemoryTheme else R.id.btnLevelEasy
        soundButton.nextFocusRightId = R.id.btnStartGame
        start.nextFocusUpId = R.id.btnLevelHard
        start.nextFocusLeftId = R.id.btnGameSound
    }

    /** Converte dimensões em pixels para a escala do aparelho. */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /** Toca o efeito sonoro correspondente à ação executada. */
    private fun playTone(correct: Boolean) {
        if (!GamePreferences.isSoundEnabled(this)) return
        // Created on the first tone with sound enabled, at volume 45 of 100 on the music stream,
        // then reused until onDestroy releases it. Each answer tone lasts 90 ms.
        val tone = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 45).also {
            toneGenerator = it
        }
        tone.startTone(
            if (correct) ToneGenerator.TONE_PROP_ACK else ToneGenerator.TONE_PROP_NACK,
            90
        )
    }

    /** Toca o efeito sonoro correspondente à ação executada. */
    private fun playCompletionTone() {
        // Shares the same lazily created generator as playTone; the completion beep lasts 220 ms.
        if (!GamePreferences.isSoundEnabled(this)) return
        val tone = toneGenerator ?: ToneGenerator(AudioManager.STREAM_MUSIC, 45).also {
            toneGenerator = it
        }
        tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 220)
    }

    /** Mantém a janela em tela cheia e com as áreas do sistema ocultas. */
    private fun enableFullScreen() {
        // Also called from onWindowFocusChanged, so the hidden system bars are applied again each
        // time the window regains focus.
        window.apply {
            statusBarColor = Color.BLACK
            navigationBarColor = Color.BLACK
            @Suppress("DEPRECATION")
            addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            @Suppress("DEPRECATION")
            decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
