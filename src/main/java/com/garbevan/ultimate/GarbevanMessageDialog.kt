/*
 * Builds and shows a themed dialog with a title, a scrolling message and two buttons, taking every
 * color from the palette that GarbevanTheme.current returns for the context. show stacks these
 * views in a vertical layout with a rounded, outlined panel background. Each button runs its
 * callback and then dismisses the dialog. The buttons are linked for left and right focus moves,
 * and each one redraws its background through restyle whenever its focus changes. All sizes are
 * given in dp and converted with the display density.
 */
package com.garbevan.ultimate

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

object GarbevanMessageDialog {
    fun show(
        context: Context,
        title: String,
        message: String,
        positiveText: String = "ENTENDI",
        negativeText: String = "FECHAR",
        onPositive: () -> Unit = {},
        onNegative: () -> Unit = {}
    ): AlertDialog {
        val palette = GarbevanTheme.current(context)
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 18))
            background = GradientDrawable().apply {
                cornerRadius = dp(context, 10).toFloat()
                setColor(palette.color(palette.panel))
                setStroke(dp(context, 2), palette.color(palette.focus))
            }
        }
        root.addView(TextView(context).apply {
            text = title
            textSize = 22f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.color(palette.text))
        })
        // The layout params below give the scroll area a height of 0 and a weight of 1, so it
        // fills whatever height the title and button row leave free, and a long message scrolls
        // instead of pushing the buttons out of view.
        root.addView(ScrollView(context).apply {
            isFillViewport = true
            addView(TextView(context).apply {
                text = message
                textSize = 16f
                setTextColor(palette.color(palette.mutedText))
                setPadding(0, dp(context, 12), 0, dp(context, 16))
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        val actions = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        // This is lateinit because both click listeners capture it before the dialog is created
        // further down; a click can only happen after show, so it is assigned by then.
        lateinit var dialog: AlertDialog
        val positive = dialogButton(context, positiveText, true).apply {
            id = View.generateViewId()
            setOnClickListener {
                onPositive()
                dialog.dismiss()
            }
        }
        val negative = dialogButton(context, negativeText, false).apply {
            id = View.generateViewId()
            setOnClickListener {
                onNegative()
                dialog.dismiss()
            }
        }
        // Explicit focus links let a D-pad move left and right between the two buttons.
        positive.nextFocusRightId = negative.id
        negative.nextFocusLeftId = positive.id
        // Both buttons have zero width and weight 1, so they split the row equally, each 48dp
        // tall, with a 10dp gap after the positive one.
        actions.addView(positive, LinearLayout.LayoutParams(0, dp(context, 48), 1f).apply {
            marginEnd = dp(context, 10)
        })
        actions.addView(negative, LinearLayout.LayoutParams(0, dp(context, 48), 1f))
        root.addView(actions)

        // The transparent window background lets the panel's rounded corners show. The window is
        // sized from the display, so 1920x1080 pixels gives 1689x842, and the positive button gets
        // the initial focus.
        dialog = AlertDialog.Builder(context).setView(root).create().apply {
            setOnShowListener {
                window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                window?.setLayout((context.resources.displayMetrics.widthPixels * 0.88f).toInt(), (context.resources.displayMetrics.heightPixels * 0.78f).toInt())
                positive.requestFocus()
            }
        }
        dialog.show()
        return dialog
    }

    /**
     * focused only sets the starting look; after that, the focus listener restyles the button from
     * its real focus state.
     */
    private fun dialogButton(context: Context, label: String, focused: Boolean): Button {
        val palette = GarbevanTheme.current(context)
        return Button(context).apply {
            text = label
            isFocusable = true
            isFocusableInTouchMode = true
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(palette.color(palette.text))
            restyle(context, palette, focused)
            setOnFocusChangeListener { _, hasFocus -> restyle(context, palette, hasFocus) }
        }
    }

    /**
     * A focused button gets the focusFill fill and a 3dp focus stroke, and an unfocused one gets
     * the card fill and a 1dp cardStroke; a new drawable is built on each call.
     */
    private fun Button.restyle(context: Context, palette: GarbevanPalette, focused: Boolean) {
        background = GradientDrawable().apply {
            cornerRadius = dp(context, 8).toFloat()
            setColor(palette.color(if (focused) palette.focusFill else palette.card))
            setStroke(dp(context, if (focused) 3 else 1), palette.color(if (focused) palette.focus else palette.cardStroke))
        }
    }

    /**
     * The result is truncated, so at density 2.625 a value of 10 gives 26 pixels rather than
     * 26.25.
     */
    private fun dp(context: Context, value: Int): Int {
        return (value * context.resources.displayMetrics.density).toInt()
    }
}
