/*
 * A focusable custom View that paints a menu card for one KidsGameType. The card is a rounded box
 * whose fill, glow and border depend on focus, with a small vector illustration in its upper half
 * and the type's title and subtitle below. setGameType stores the type, sets the accessibility
 * description and requests a redraw. Focus changes enlarge the card slightly and also redraw.
 * Every drawing step shares one Paint, so each helper sets the style and colour it uses, but
 * settings it leaves behind (such as the round stroke cap from the puzzle drawing) stay on the
 * Paint for later draws. All lengths pass through dp().
 */
package com.garbevan.ultimate.games

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.garbevan.ultimate.GarbevanPalette
import com.garbevan.ultimate.GarbevanTheme

class GameMenuCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * One anti-aliased Paint reused for every shape and text; its properties are reassigned before
     * each draw.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused on every onDraw so the card rectangle is not reallocated per frame.
     */
    private val bounds = RectF()
    /**
     * Card, focus and text colours come from this palette, read once when the view is constructed;
     * illustrations use fixed RGB values instead.
     */
    private val palette: GarbevanPalette = GarbevanTheme.current(context)
    /**
     * MEMORY is drawn until setGameType is called.
     */
    private var gameType = KidsGameType.MEMORY
    /**
     * Content description becomes "title. subtitle", so screen readers announce both lines drawn
     * on the card.
     */
    fun setGameType(type: KidsGameType) {
        gameType = type
        contentDescription = "${type.title}. ${type.subtitle}"
        invalidate()
    }
    /**
     * Focusable in touch mode too, so the focus styling also applies outside key navigation; the
     * software layer lets setShadowLayer glow render on the rounded rectangle, which hardware
     * rendering does not draw on many Android versions.
     */
    init { isFocusable = true; isFocusableInTouchMode = true; setLayerType(LAYER_TYPE_SOFTWARE, null) }
    /**
     * Scales the card to 102.5% when focused and back to 100% otherwise, then redraws because
     * onDraw reads isFocused for fill, glow and border.
     */
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) { super.onFocusChanged(gainFocus, direction, previouslyFocusedRect); scaleX = if (gainFocus) 1.025f else 1f; scaleY = if (gainFocus) 1.025f else 1f; invalidate() }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A 4dp inset keeps the border stroke, which is centred on the edge and at most 5dp wide,
        // inside the view; the glow may extend further.
        bounds.set(dp(4f), dp(4f), width - dp(4f), height - dp(4f))
        paint.style = Paint.Style.FILL
        paint.color = if (isFocused) palette.color(palette.focusFill) else palette.color(palette.card)
        // A 12dp glow in the focus colour when focused; a radius of 0 draws no shadow.
        paint.setShadowLayer(if (isFocused) dp(12f) else 0f, 0f, 0f, palette.color(palette.focus))
        canvas.drawRoundRect(bounds, dp(10f), dp(10f), paint)
        // Cleared so the border, illustration and text are drawn without the glow.
        paint.clearShadowLayer()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = if (isFocused) dp(5f) else dp(2f)
        paint.color = if (isFocused) palette.color(palette.focus) else palette.color(palette.cardStroke)
        canvas.drawRoundRect(bounds, dp(10f), dp(10f), paint)
        // Illustration box: 18dp in from each side, from 12dp below the card top down to 54% of
        // the card height; e.g. a 200px-tall card gets a box 12px to 108px below its top.
        drawIllustration(canvas, RectF(bounds.left + dp(18f), bounds.top + dp(12f), bounds.right - dp(18f), bounds.top + bounds.height() * 0.54f))
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = android.graphics.Typeface.DEFAULT_BOLD
        paint.color = palette.color(palette.text)
        paint.textSize = dp(18f)
        // Title baseline sits 33dp above the card bottom and the subtitle baseline 14dp above it,
        // so both stay below the illustration box.
        canvas.drawText(gameType.title, bounds.centerX(), bounds.bottom - dp(33f), paint)
        paint.typeface = android.graphics.Typeface.DEFAULT
        paint.color = palette.color(palette.mutedText)
        paint.textSize = dp(12f)
        canvas.drawText(gameType.subtitle, bounds.centerX(), bounds.bottom - dp(14f), paint)
    }
    private fun drawIllustration(canvas: Canvas, area: RectF) {
        when (gameType) {
            // Types not listed here fall into else and get no illustration.
            KidsGameType.MEMORY -> drawMemory(canvas, area); KidsGameType.PUZZLE -> drawPuzzle(canvas, area)
            KidsGameType.COLOR -> drawColors(canvas, area); KidsGameType.COUNTING -> drawCounting(canvas, area)
            KidsGameType.ODD_ONE -> drawOddOne(canvas, area); KidsGameType.MATH -> drawMath(canvas, area)
            KidsGameType.SNAKE -> drawSnake(canvas, area); KidsGameType.TIC_TAC_TOE -> drawTicTacToe(canvas, area)
            KidsGameType.MAZE -> drawMaze(canvas, area)
            else -> {}
        }
    }
    private fun drawMemory(canvas: Canvas, area: RectF) {
        // Card width is a fifth of the area, capped at 48dp; four cards plus three 8dp gaps are
        // centred. With a 200px area at density 1, width is 40 and the row spans 184px, starting
        // 92px left of centre.
        val cardWidth = (area.width() / 5f).coerceAtMost(dp(48f)); val gap = dp(8f)
        val startX = area.centerX() - (4 * cardWidth + 3 * gap) / 2f
        // Colours repeat in pairs, so the four cards show two matching pairs.
        val colors = intArrayOf(Color.rgb(255, 181, 54), Color.rgb(71, 173, 235), Color.rgb(255, 181, 54), Color.rgb(71, 173, 235))
        for (index in 0 until 4) {
            val left = startX + index * (cardWidth + gap)
            val card = RectF(left, area.centerY() - dp(31f), left + cardWidth, area.centerY() + dp(31f))
            paint.style = Paint.Style.FILL; paint.color = Color.rgb(29, 49, 37); canvas.drawRoundRect(card, dp(6f), dp(6f), paint)
            paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(2f); paint.color = Color.rgb(111, 224, 143); canvas.drawRoundRect(card, dp(6f), dp(6f), paint)
            paint.style = Paint.Style.FILL; paint.color = colors[index]; canvas.drawCircle(card.centerX(), card.centerY(), dp(10f), paint)
        }
    }
    private fun drawPuzzle(canvas: Canvas, area: RectF) {
        // Four corner points 140dp apart horizontally and 56dp vertically; the two crossing lines
        // stop 20dp inside them.
        val leftX = area.centerX() - dp(70f); val rightX = area.centerX() + dp(70f); val topY = area.centerY() - dp(28f); val bottomY = area.centerY() + dp(28f)
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(4f); paint.strokeCap = Paint.Cap.ROUND
        paint.color = Color.rgb(103, 224, 137); canvas.drawLine(leftX + dp(20f), topY, rightX - dp(20f), bottomY, paint)
        paint.color = Color.rgb(75, 171, 235); canvas.drawLine(leftX + dp(20f), bottomY, rightX - dp(20f), topY, paint)
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(255, 183, 55)
        // Orange circles sit on the top-left and bottom-right corners, blue 38dp squares on the
        // other two.
        canvas.drawCircle(leftX, topY, dp(20f), paint); canvas.drawCircle(rightX, bottomY, dp(20f), paint)
        paint.color = Color.rgb(75, 171, 235)
        canvas.drawRoundRect(RectF(leftX - dp(19f), bottomY - dp(19f), leftX + dp(19f), bottomY + dp(19f)), dp(6f), dp(6f), paint)
        canvas.drawRoundRect(RectF(rightX - dp(19f), topY - dp(19f), rightX + dp(19f), topY + dp(19f)), dp(6f), dp(6f), paint)
    }
    private fun drawColors(canvas: Canvas, area: RectF) {
        val colors = intArrayOf(Color.rgb(222, 65, 65), Color.rgb(51, 122, 224), Color.rgb(246, 194, 51), Color.rgb(69, 185, 99))
        // Row width is 8r plus 3 gaps; the first centre is half that left of centre plus r. With
        // r=22, s=17: 227dp wide, first centre 91.5dp left of centre, step 61dp.
        val radius = dp(22f); val spacing = dp(17f); val startX = area.centerX() - (8f * radius + 3f * spacing) / 2f + radius
        colors.forEachIndexed { index, color -> paint.style = Paint.Style.FILL; paint.color = color; canvas.drawCircle(startX + index * (radius * 2f + spacing), area.centerY(), radius, paint) }
    }
    private fun drawCounting(canvas: Canvas, area: RectF) {
        val colors = intArrayOf(Color.rgb(255, 179, 52), Color.rgb(67, 169, 229), Color.rgb(233, 91, 116), Color.rgb(97, 202, 121), Color.rgb(171, 104, 220))
        // Same centring for five circles: 10r+4s = 188dp, first centre 80dp left of centre, step
        // 40dp.
        val radius = dp(14f); val spacing = dp(12f); val startX = area.centerX() - (10f * radius + 4f * spacing) / 2f + radius
        colors.forEachIndexed { index, color -> paint.style = Paint.Style.FILL; paint.color = color; canvas.drawCircle(startX + index * (radius * 2f + spacing), area.centerY(), radius, paint) }
        paint.textAlign = Paint.Align.CENTER; paint.typeface = android.graphics.Typeface.DEFAULT_BOLD; paint.textSize = dp(25f); paint.color = Color.WHITE
        // The baseline is the area bottom, so the numbers sit under the circles inside the
        // illustration box.
        canvas.drawText("1  2  3  4  5", area.centerX(), area.bottom, paint)
    }
    private fun drawOddOne(canvas: Canvas, area: RectF) {
        // Four shapes spaced 62dp apart by the same centring rule; the shape at index 2 is a
        // triangle 2r wide and tall, the rest are circles.
        val radius = dp(20f); val spacing = dp(22f); val startX = area.centerX() - (8f * radius + 3f * spacing) / 2f + radius
        for (index in 0 until 4) {
            paint.style = Paint.Style.FILL
            if (index == 2) { paint.color = Color.rgb(246, 190, 52); val shape = Path(); val x = startX + index * (radius * 2f + spacing); shape.moveTo(x, area.centerY() - radius); shape.lineTo(x + radius, area.centerY() + radius); shape.lineTo(x - radius, area.centerY() + radius); shape.close(); canvas.drawPath(shape, paint) }
            else { paint.color = Color.rgb(72, 174, 229); canvas.drawCircle(startX + index * (radius * 2f + spacing), area.centerY(), radius, paint) }
        }
    }
    /**
     * A fixed equation in 43dp text; the baseline 15dp below centre roughly centres the glyphs
     * vertically.
     */
    private fun drawMath(canvas: Canvas, area: RectF) { paint.style = Paint.Style.FILL; paint.textAlign = Paint.Align.CENTER; paint.typeface = android.graphics.Typeface.DEFAULT_BOLD; paint.textSize = dp(43f); paint.color = Color.rgb(255, 205, 55); canvas.drawText("2 + 3 = ?", area.centerX(), area.centerY() + dp(15f), paint) }
    private fun drawSnake(canvas: Canvas, area: RectF) {
        // The cell is limited by width/7 and height/3 so five segments and the apple fit. With a
        // 210x90 area, cell=30, and segments span 75px either side of centre.
        val cell = minOf(area.width() / 7f, area.height() / 3f); val startX = area.centerX() - 2.5f * cell; val centerY = area.centerY()
        // Each segment is 0.84 of a cell wide, leaving a gap; index 4, the lighter one, is the
        // head.
        for (index in 0 until 5) { paint.style = Paint.Style.FILL; paint.color = if (index == 4) Color.rgb(105, 235, 126) else Color.rgb(55, 181, 88); val left = startX + index * cell; canvas.drawRoundRect(left, centerY - cell / 2f, left + cell * 0.84f, centerY + cell / 2f, dp(3f), dp(3f), paint) }
        // The apple is centred 0.7 cell from the right edge with radius 0.3 cell; in the 210x90
        // example it spans centre+75 to centre+93, just right of the head ending at centre+70.2.
        paint.color = Color.rgb(231, 67, 72); canvas.drawCircle(area.right - cell * 0.7f, centerY, cell * 0.3f, paint)
    }
    private fun drawTicTacToe(canvas: Canvas, area: RectF) {
        // Grid square is 70% of the shorter side, centred; the repeat draws one vertical and one
        // horizontal line at each third.
        val size = minOf(area.width(), area.height()) * 0.7f; val left = area.centerX() - size / 2f; val top = area.centerY() - size / 2f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(3f); paint.color = Color.rgb(135, 184, 158)
        repeat(2) { index -> val offset = size * (index + 1) / 3f; canvas.drawLine(left + offset, top, left + offset, top + size, paint); canvas.drawLine(left, top + offset, left + size, top + offset, paint) }
        // The X fills 12% to 23% of the grid inside the top-left cell.
        paint.strokeWidth = dp(5f); paint.color = Color.rgb(80, 214, 111); canvas.drawLine(left + size * 0.12f, top + size * 0.12f, left + size * 0.23f, top + size * 0.23f, paint); canvas.drawLine(left + size * 0.23f, top + size * 0.12f, left + size * 0.12f, top + size * 0.23f, paint)
        // Paint is still STROKE here, so the centre mark is a ring of radius 8% of the grid.
        paint.color = Color.rgb(82, 165, 229); canvas.drawCircle(left + size * 0.5f, top + size * 0.5f, size * 0.08f, paint)
    }
    private fun drawMaze(canvas: Canvas, area: RectF) {
        // The maze frame is inset 18% on both sides, 12% at the top and 10% at the bottom.
        val left = area.left + area.width() * 0.18f; val top = area.top + area.height() * 0.12f
        val right = area.right - area.width() * 0.18f; val bottom = area.bottom - area.height() * 0.10f
        paint.style = Paint.Style.STROKE; paint.strokeWidth = dp(3f); paint.color = Color.rgb(190, 222, 201)
        canvas.drawRect(left, top, right, bottom, paint)
        // Inner walls: one at a third of the width, running from the top to 82% height; one at two
        // thirds, running from 25% height to the bottom; and one horizontal wall at 55% height,
        // running to 72% of the width.
        canvas.drawLine(left + (right - left) / 3f, top, left + (right - left) / 3f, top + (bottom - top) * 0.82f, paint)
        canvas.drawLine(left + (right - left) * 2f / 3f, top + (bottom - top) * 0.25f, left + (right - left) * 2f / 3f, bottom, paint)
        canvas.drawLine(left, top + (bottom - top) * 0.55f, left + (right - left) * 0.72f, top + (bottom - top) * 0.55f, paint)
        // A green start dot near the top-left corner and a yellow goal near the bottom-right, each
        // 9dp in from its corner.
        paint.style = Paint.Style.FILL; paint.color = Color.rgb(89, 218, 116); canvas.drawCircle(left + dp(9f), top + dp(9f), dp(6f), paint); paint.color = Color.rgb(250, 202, 55); canvas.drawCircle(right - dp(9f), bottom - dp(9f), dp(6f), paint)
    }
    /**
     * Converts dp to pixels with the display density, e.g. density 2.0 makes dp(4f) equal 8px; it
     * is read on every call.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density
}
