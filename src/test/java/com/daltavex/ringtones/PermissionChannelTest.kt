/*
 * Exercises the permissions channel's permission, settings-screen and file calls. A reply comes at
 * once when Android already allows the request, or stays open until the activity gets a permission
 * result or returns to the foreground. The tests supply those events by calling
 * onRequestPermissionsResult directly and by cycling the activity through comeBack. Storage and
 * contacts replies are numbers: 1 for granted, 2 for denied with a rationale to show, and 3 for
 * denied without one.
 */
package com.daltavex.ringtones

import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.WRITE_CONTACTS
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AppOpsManager
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Environment
import android.provider.Settings
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionChannelTest {
    private val app = StartedApp()
    private val activity = app.activity

    /**
     * Write-settings access is an app op, not a runtime permission, so its state is set through
     * the shadow AppOpsManager, with MODE_ERRORED meaning refused.
     */
    private fun setCanWriteSettings(allowed: Boolean) = shadowOf(activity.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), activity.packageName,
        if (allowed) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED
    )

    /** Comes back to the app from a settings screen. */
    private fun comeBack() = app.controller.pause().stop().restart().resume()

    @Test
    fun grantedPermissionsReplyGrantedAtOnce() {
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_CONTACTS, WRITE_CONTACTS)
        assertEquals(1, app.send(PERMISSIONS, "requestPermissionWriteExternalStorage").value)
        assertEquals(1, app.send(PERMISSIONS, "requestPermissionReadContacts").value)
        // No permission dialog was requested, since every permission asked for was already held.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun storagePermissionRepliesAndroidsAnswer() {
        for ((grant, rationale, expected) in listOf(
            Triple(PERMISSION_GRANTED, false, 1), Triple(PERMISSION_DENIED, true, 2), Triple(PERMISSION_DENIED, false, 3)
        )) {
            // The same activity serves all three rounds; each round first sets whether Android
            // would show a rationale, and that decides between 2 and 3 on denial.
            shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, rationale)
            val reply = app.send(PERMISSIONS, "requestPermissionWriteExternalStorage")
            // The reply stays open while the system dialog is up.
            assertFalse(reply.answered)
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
            // Delivering the result by hand, with the recorded request code, is what answers the
            // pending reply.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(grant))
            assertEquals(expected, reply.value)
        }
    }

    @Test
    fun contactsPermissionAsksForReadAndWriteUnlessBothAreHeld() {
        shadowOf(activity.application).grantPermissions(READ_CONTACTS)
        val reply = app.send(PERMISSIONS, "requestPermissionReadContacts")
        val request = shadowOf(activity).lastRequestedPermission
        // Holding only READ_CONTACTS still makes the app ask for both permissions, in this order.
        assertArrayEquals(arrayOf(READ_CONTACTS, WRITE_CONTACTS), request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        // Both permissions denied and no rationale to show gives 3.
        assertEquals(3, reply.value)
    }

    @Test
    fun appSettingsAreOpenedAndTheStoragePermissionRepliedOnReturn() {
        val reply = app.send(PERMISSIONS, "requestOpenAppSettings")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        // The intent opens this app's own details page, named by its package.
        assertEquals("package:${activity.packageName}", intent.dataString)
        assertFalse(reply.answered)
        shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
        comeBack()
        // On return, the reply holds whether storage is now granted; the grant made while the
        // activity was away makes it true.
        assertEquals(true, reply.value)
        // A second return must not answer again, because the messenger's Reply throws on a second
        // answer.
        comeBack()
    }

    @Test
    fun writeSettingsAreRepliedAtOnceWhenAllowedElseOnReturn() {
        setCanWriteSettings(true)
        // With access allowed, the reply is true at once and no settings screen is opened.
        assertEquals(true, app.send(PERMISSIONS, "requestWriteSettings").value)
        // Coming back with no settings request pending must not answer any reply.
        comeBack()
        assertEquals(true, app.send(PERMISSIONS, "requestWriteSettingsStatus").value)

        setCanWriteSettings(false)
        assertEquals(false, app.send(PERMISSIONS, "requestWriteSettingsStatus").value)
        val reply = app.send(PERMISSIONS, "requestWriteSettings")
        // Refused access opens the system write-settings screen, and the reply is held until the
        // activity returns.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(reply.answered)
        comeBack()
        // The reply given on return reflects access at that moment, which is still refused here.
        assertEquals(false, reply.value)
        comeBack()
    }

    @Test
    fun theDownloadsFolderIsReplied() {
        val folder = app.send(PERMISSIONS, "getDownloadExternalStoragePublicDirectory").value
        // The reply is the path of the public Downloads directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path, folder)
    }

    @Test
    fun validateContentFolderFindsExactNamesOnly() {
        val folder = Files.createTempDirectory("ringtones").toFile()
        File(folder, "bird.mp3").writeText("tweet")
        assertEquals(true, app.send(PERMISSIONS, "validateContentFolder", listOf(folder.path, "bird.mp3")).value)
        // Names must match exactly, so the name without its extension gives false, and so does a
        // missing folder.
        assertEquals(false, app.send(PERMISSIONS, "validateContentFolder", listOf(folder.path, "bird")).value)
        assertEquals(false, app.send(PERMISSIONS, "validateContentFolder", listOf("$folder/missing", "bird.mp3")).value)
    }
}
