/*
 * Checks the store channel. Both launch and launchUserPage answer at once with null and start an
 * ACTION_VIEW activity whose data is a market link, or the Play Store web page when no installed
 * activity resolves that link. opened takes the next started activity's intent, checks that it is
 * a view intent, and returns its data URI.
 */
package com.daltavex.ringtones

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreChannelTest {
    private val app = StartedApp()

    private fun opened(): String {
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun launchOpensTheStorePageOfTheGivenAppOrOfThisOne() {
        val reply = app.send(STORE, "launch", mapOf("android_id" to "com.example.birds"))
        assertTrue(reply.answered)
        assertEquals(null, reply.value)
        assertEquals("market://details?id=com.example.birds", opened())

        app.send(STORE, "launch", emptyMap<String, Any>())
        // Without android_id, the app's own package name goes into the link.
        assertEquals("market://details?id=com.daltavex.birdsringtones.birds.ringtones.free", opened())
    }

    @Test
    fun withoutAStoreAppTheWebPagesOpen() {
        // With checkActivities on, starting an intent that no installed activity resolves fails,
        // so the market link fails and the app falls back to the https page that the browser
        // handles.
        shadowOf(app.activity.application).checkActivities(true)
        // Only a browser is installed.
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(app.activity.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.activity.packageManager).addIntentFilterForActivity(
            browser, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") }
        )

        assertTrue(app.send(STORE, "launch", mapOf("android_id" to "com.example.birds")).answered)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.birds", opened())

        assertTrue(app.send(STORE, "launchUserPage", mapOf("android_user" to "Daltavex")).answered)
        // The web fallback searches for the user name as plain text, while the market link
        // searches with the pub: prefix.
        assertEquals("https://play.google.com/store/search?q=Daltavex", opened())
    }

    @Test
    fun launchUserPageOpensThePublishersStorePage() {
        assertTrue(app.send(STORE, "launchUserPage", mapOf("android_user" to "Daltavex")).answered)
        assertEquals("market://search?q=pub:Daltavex", opened())
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // Unknown methods on this channel are answered with notImplemented, not with an error.
        assertTrue(app.send(STORE, "rate").notImplemented)
    }
}
