/*
 * Picks the app's color palette from the stored "app_theme" setting in the "garbevan_settings"
 * preferences and returns it as a GarbevanPalette of hex color strings. The setting is lowercased
 * and matched by substring against each palette's keywords in a fixed order, so the first matching
 * branch wins. An absent or unmatched value falls through to the green default palette. Callers
 * read the palette fresh on each call and turn its entries into colors through the palette's color
 * method.
 */
package com.garbevan.ultimate

import android.content.Context

object GarbevanTheme {
    fun current(context: Context): GarbevanPalette {
        val prefs = context.getSharedPreferences("garbevan_settings", Context.MODE_PRIVATE)
        // A missing key yields "garbevan", which matches no keyword below and so selects the
        // default. orEmpty turns a null result into an empty string, which also reaches the
        // default.
        val raw = prefs.getString("app_theme", "garbevan").orEmpty()
        // Lowercasing makes matching case-insensitive: "Azul Escuro" becomes "azul escuro" and
        // selects the blue palette.
        val id = raw.lowercase()
        // Branch order decides values that hold several keywords. "dark red" contains "red", so it
        // gets the red palette before the dark check ever runs.
        return when {
            // Only this palette sets isMxq.
            id.contains("basico") || id.contains("mxq") -> GarbevanPalette(
                id = "basico",
                root = "#111111",
                panel = "#171717",
                card = "#1D1D1D",
                sidebar = "#202020",
                cardStroke = "#3A3A3A",
                focus = "#D7D7D7",
                focusFill = "#4A4A4A",
                text = "#F2F2F2",
                mutedText = "#B8B8B8",
                accent = "#CFCFCF",
                isMxq = true
            )
            id.contains("azul") || id.contains("blue") -> GarbevanPalette(
                id = "azul",
                root = "#020712",
                panel = "#06101F",
                card = "#09172A",
                sidebar = "#0D1B31",
                cardStroke = "#1E3D68",
                focus = "#4DA3FF",
                focusFill = "#123B67",
                text = "#F3F8FF",
                mutedText = "#A8C2DF",
                accent = "#65B7FF"
            )
            id.contains("vermelho") || id.contains("red") -> GarbevanPalette(
                id = "vermelho",
                root = "#120202",
                panel = "#1B0505",
                card = "#260909",
                sidebar = "#301010",
                cardStroke = "#743030",
                focus = "#FF5656",
                focusFill = "#5A1515",
                text = "#FFF5F5",
                mutedText = "#F0B4B4",
                accent = "#FF6A6A"
            )
            id.contains("dark") || id.contains("chumbo") -> GarbevanPalette(
                id = "dark",
                root = "#030303",
                panel = "#090909",
                card = "#111111",
                sidebar = "#191919",
                cardStroke = "#343434",
                focus = "#CFCFCF",
                focusFill = "#2A2A2A",
                text = "#F4F4F4",
                mutedText = "#B5B5B5",
                accent = "#D8D8D8"
            )
            // Only this palette sets isLight.
            id.contains("claro") || id.contains("light") -> GarbevanPalette(
                id = "claro",
                root = "#ECE7DE",
                panel = "#DDD6CA",
                card = "#F7F2EA",
                sidebar = "#EFE8DD",
                cardStroke = "#B7AB9B",
                focus = "#4D6E5A",
                focusFill = "#D7E2D8",
                text = "#20231F",
                mutedText = "#696B64",
                accent = "#4D6E5A",
                isLight = true
            )
            else -> GarbevanPalette(
                id = "garbevan",
                root = "#000000",
                panel = "#020402",
                card = "#050805",
                sidebar = "#101410",
                cardStroke = "#31523A",
                focus = "#64E887",
                focusFill = "#12351F",
                text = "#FFFFFF",
                mutedText = "#B8EFC4",
                accent = "#64E887"
            )
        }
    }
}
