/*
 * Checks DeviceIdentity. Two getOrCreate calls return equal identities whose id starts with
 * "PTU2-", and the sent-to-panel flag reads false until markSentToPanel sets it.
 */
package com.garbevan.ultimate

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceIdentityTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun permanentIdIsStableAndSaved() {
        val first = DeviceIdentity.getOrCreate(context)
        val second = DeviceIdentity.getOrCreate(context)

        assertTrue(first.deviceId, first.deviceId.startsWith("PTU2-"))
        assertEquals(first, second)
        assertEquals(false, DeviceIdentity.wasSentToPanel(context))
        DeviceIdentity.markSentToPanel(context)
        assertEquals(true, DeviceIdentity.wasSentToPanel(context))
    }
}
