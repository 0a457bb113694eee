package com.garbevan.ultimate

import androidx.appcompat.app.AppCompatActivity

/**
 * Left open for subclassing; adds nothing to AppCompatActivity.
 */
open class GarbevanActivity : AppCompatActivity()
