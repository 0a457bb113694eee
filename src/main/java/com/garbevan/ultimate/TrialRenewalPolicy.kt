package com.garbevan.ultimate

/**
 * Pure rules for a trial whose IPTV line the seller may have renewed at the provider.
 */
object TrialRenewalPolicy {
    /** A provider expiry must pass the trial's end by more than this to count as a renewal. */
    private const val RENEWAL_MARGIN_MS = 24 * 60 * 60 * 1000L

    /**
     * Xtream's exp_date is epoch seconds as text; a value above 1e10 is taken as milliseconds, as
     * the splash does. Missing, invalid or non-positive values give 0.
     */
    fun providerExpirationMillis(expDate: String?): Long {
        val value = expDate?.trim()?.toLongOrNull() ?: return 0L
        if (value <= 0L) return 0L
        return if (value <= 10_000_000_000L) value * 1000L else value
    }

    /** Only an authorised line (auth 1) that is not marked other than active is usable. */
    fun isProviderAccessUsable(auth: Int?, status: String?): Boolean =
        auth == 1 && (status.isNullOrBlank() || status.trim().equals("active", ignoreCase = true))

    /**
     * A trial is promoted when the provider's expiry is in the future and passes, by more than a
     * day, both the local trial end and the first provider expiry seen for it (the baseline).
     * With neither known there is nothing to compare against and nothing is promoted.
     */
    fun shouldPromoteToClient(
        accessType: String,
        localTrialExpiration: Long,
        previousProviderExpiration: Long,
        providerExpiresAtMs: Long,
        nowMs: Long
    ): Boolean {
        if (!accessType.trim().equals("trial", ignoreCase = true) || providerExpiresAtMs <= nowMs) return false
        val reference = maxOf(localTrialExpiration, previousProviderExpiration)
        return reference > 0L && providerExpiresAtMs > reference + RENEWAL_MARGIN_MS
    }
}
