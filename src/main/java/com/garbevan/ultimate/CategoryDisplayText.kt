/*
 * Repairs names where UTF-8 bytes were read as single-byte characters. repair scores the string
 * for suspicious characters and sequences. It then turns each character back into a byte, directly
 * for code points up to 0xFF and through the table otherwise, and decodes the bytes strictly as
 * UTF-8. The result is kept only when its score is lower, for up to two passes. A character that
 * cannot become a byte, or bytes that are not valid UTF-8, end the repair with the last accepted
 * string.
 */
package com.garbevan.ultimate

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

object CategoryDisplayText {
    /**
     * Each pass undoes one layer of misreading, so text misread twice can still be restored.
     */
    private const val MAX_PASSES = 2

    // Windows-1252 characters that stand for bytes 0x80..0x9F
    private val windows1252Bytes = mapOf(
        '\u20ac' to 0x80, '\u201a' to 0x82, '\u0192' to 0x83, '\u201e' to 0x84,
        '\u2026' to 0x85, '\u2020' to 0x86, '\u2021' to 0x87, '\u02c6' to 0x88,
        '\u2030' to 0x89, '\u0160' to 0x8a, '\u2039' to 0x8b, '\u0152' to 0x8c,
        '\u017d' to 0x8e, '\u2018' to 0x91, '\u2019' to 0x92, '\u201c' to 0x93,
        '\u201d' to 0x94, '\u2022' to 0x95, '\u2013' to 0x96, '\u2014' to 0x97,
        '\u02dc' to 0x98, '\u2122' to 0x99, '\u0161' to 0x9a, '\u203a' to 0x9b,
        '\u0153' to 0x9c, '\u017e' to 0x9e, '\u0178' to 0x9f
    )

    private val MOJIBAKE_LEADS = setOf('\u00c3', '\u00c2', '\u00e2', '\u00f0', '\u00ef')

    private val MOJIBAKE_SEQUENCES = listOf(
        "\u00c3", "\u00c2", "\u00e2\u20ac", "\u00e2\u2122", "\u00e2\u02dc",
        "\u00e2\u2013", "\u00ef\u00b8", "\u00f0\u0178"
    )

    // Re-decodes UTF-8 text that was misread as Latin-1/Windows-1252, as long as each pass lowers the score
    fun repair(raw: String): String {
        var current = raw
        repeat(MAX_PASSES) {
            val currentScore = mojibakeScore(current)
            if (currentScore == 0) return current
            // null leaves text with characters above 0xFF that are missing from the table, or text
            // whose bytes are not valid UTF-8, untouched.
            val decoded = decodeUtf8Bytes(current) ?: return current
            val decodedScore = mojibakeScore(decoded)
            // A tie also stops the repair, so a decode must strictly lower the score to be
            // accepted.
            if (decodedScore >= currentScore) return current
            current = decoded
        }
        return current
    }

    private fun decodeUtf8Bytes(value: String): String? {
        // One byte per character works because every accepted character maps to exactly one byte.
        val bytes = ByteArray(value.length)
        for (index in value.indices) {
            val mappedByte = windows1252Bytes[value[index]]
            bytes[index] = when {
                // Code points up to 0xFF are checked first, so C1 controls 0x80..0x9F pass through
                // as themselves; the table is only reached for characters above 0xFF.
                value[index].code <= 0xff -> value[index].code.toByte()
                mappedByte != null -> mappedByte.toByte()
                else -> return null
            }
        }
        return runCatching {
            // REPORT makes invalid input throw instead of inserting U+FFFD, and runCatching turns
            // that into null.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrNull()
    }

    // Higher values mean more signs of misdecoded text
    private fun mojibakeScore(value: String): Int {
        var score = 0
        for (char in value) {
            score += when {
                char == '\uFFFD' -> 12
                char.code in 0x80..0x9f -> 4
                char in MOJIBAKE_LEADS -> 2
                else -> 0
            }
        }
        MOJIBAKE_SEQUENCES.forEach { sequence ->
            var index = value.indexOf(sequence)
            while (index >= 0) {
                score += 3
                // The search resumes after each match, so overlapping occurrences are not counted
                // twice.
                index = value.indexOf(sequence, index + sequence.length)
            }
        }
        return score
    }
}
