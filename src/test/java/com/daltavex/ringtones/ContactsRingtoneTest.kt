/*
 * Checks the permissions channel's contact list and its setRingtone call against the in-memory
 * contacts and media providers that StartedApp registers. A five-byte file in the cache directory
 * serves as the sound. Each ringtone test reads the chosen URI back through the content resolver
 * and requires the same bytes, so whatever URI the app stores must resolve to the sound's
 * contents.
 */
package com.daltavex.ringtones

import android.net.Uri
import android.provider.ContactsContract.Contacts
import android.provider.Settings
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsRingtoneTest {
    private val app = StartedApp()
    private val resolver = app.activity.contentResolver
    private val sound = File(app.activity.cacheDir, "robin.mp3").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) }

    private fun bytesOf(uri: String) = resolver.openInputStream(Uri.parse(uri))!!.use { it.readBytes() }

    @Test
    fun theContactListHasOneEntryPerPhoneNumber() {
        app.contacts.add("Ann", "555 0100", "555 0101")
        app.contacts.add("Bob")
        // The list is awaited because its reply may come after send has returned.
        val reply = app.await(app.send(PERMISSIONS, "requestContactList"))
        // Each entry is a JSON string whose key is the contact's name and whose value is one
        // number. Ann's two numbers give two entries, and Bob has no number, so he gives none.
        val entries = (reply.value as List<*>).map { JSONObject(it as String).run { getString("key") to getString("value") } }
        assertEquals(listOf("Ann" to "555 0100", "Ann" to "555 0101"), entries)
    }

    @Test
    fun aContactGetsTheRingtone() {
        app.contacts.add("Ann", "5550100")
        // The arguments are the file path, a title, the target and the number; the allContact
        // target sets the ringtone of the contact holding that number.
        assertEquals(true, app.send(PERMISSIONS, "setRingtone", listOf(sound.path, "Robin", "allContact", "5550100")).value)
        val ringtone = resolver.query(Contacts.CONTENT_URI, null, null, null, null)!!.use {
            it.moveToFirst()
            it.getString(it.getColumnIndexOrThrow(Contacts.CUSTOM_RINGTONE))
        }
        assertArrayEquals(sound.readBytes(), bytesOf(ringtone))
    }

    @Test
    fun aNumberThatNoContactHasRepliesFalse() {
        app.contacts.add("Ann", "5550100")
        // 5550199 matches no contact's normalized number in phone_lookup, so the reply is false
        // rather than an error.
        assertEquals(false, app.send(PERMISSIONS, "setRingtone", listOf(sound.path, "Robin", "allContact", "5550199")).value)
    }

    @Test
    fun theDefaultRingtoneAlarmAndNotificationSoundAreSet() {
        for ((target, setting) in listOf(
            "allCall" to Settings.System.RINGTONE, "allAlarm" to Settings.System.ALARM_ALERT,
            "allNotification" to Settings.System.NOTIFICATION_SOUND
        )) {
            val before = Settings.System.getString(resolver, setting)
            assertEquals(true, app.send(PERMISSIONS, "setRingtone", listOf(sound.path, "Robin", target, "")).value)
            val chosen = Settings.System.getString(resolver, setting)
            // The setting must differ from its value before the call, so each of the three targets
            // has to write its own Settings.System key.
            assertTrue(chosen != before)
            assertArrayEquals(sound.readBytes(), bytesOf(chosen))
        }
    }
}
