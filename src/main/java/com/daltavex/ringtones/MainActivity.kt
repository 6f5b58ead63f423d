/*
 * Connects a Flutter UI to Android services through three method channels: store links, a
 * permissions/contacts/files/ringtone channel, and an audio player channel. configureFlutterEngine
 * creates the audio player and registers the channel handlers. Every handler stores the latest
 * call and its Result on the activity, and later replies go through that one shared result field.
 * These later replies come from permission dialogs, returns from settings screens, the contact
 * query thread, setRingtone and validateContentFolder. Player state changes travel the other way,
 * as "audio.*" method calls sent to Dart on the player channel.
 */
package com.daltavex.ringtones

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.MimeTypeMap
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.daltavex.birdsringtones.birds.ringtones.free.R
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugins.GeneratedPluginRegistrant
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import org.json.JSONObject
import player.AudioPlayerManager

class MainActivity : FlutterActivity() {
    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult handles both codes
     * with the same logic.
     */
    private val STORAGE_PERMISSION_CODE = 101
    private val CONTACTS_PERMISSION_CODE = 102
    /**
     * Result of the most recent call on any of the three channels. Each new call replaces it, so a
     * deferred reply goes to whichever call arrived last.
     */
    private lateinit var result: Result
    /**
     * onRestart reads the method name stored here to decide which pending request to answer, then
     * replaces it with an empty-named call so the answer is sent once.
     */
    private lateinit var lastCall: MethodCall
    private lateinit var audioPlayerManager: AudioPlayerManager
    /**
     * Kept as a field because sendPlayerEvent calls Dart methods on this channel long after setup.
     */
    private lateinit var playerChannel:MethodChannel

    /**
     * Integer codes returned to Dart for permission requests: 1 when granted, 2 when denied but a
     * rationale may be shown, 3 when denied without a rationale.
     */
    private val PERMISSION_GRANTED = 1
    private val PERMISSION_RATIONALE = 2
    private val PERMISSION_DENIED = 3

     /**
      * Content URIs ask the resolver for their type. Any other URI, such as the file URIs built in
      * setRingtone, is typed by its extension after lowercasing, so ".../Song.MP3" looks up "mp3"
      * and gives "audio/mpeg". May return null when no type is known.
      */
     private fun getMimeType(uri: Uri): String? {
        var mimeType: String?
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            mimeType = contentResolver.getType(uri)
        } else {
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.lowercase(Locale.getDefault()))
        }

        return mimeType
    }

    private fun loadContactsAsync(result: Result) {
        // The contact query runs on a new thread to keep the UI thread free. queryContacts posts
        // its reply back to the UI thread.
        Thread { queryContacts(this, result) }.start()
    }

    // Channel handlers; each keeps the call and result so replies can be sent later
    private companion object {
        /**
         * Opens the store page through a market: URI, and uses the web store URL when no installed
         * app handles that scheme. Both paths reply null to Dart.
         */
        fun onStoreCall(activity: MainActivity, call: MethodCall, result: Result) {
            activity.lastCall = call
            activity.result = result

            when (call.method) {
                "launch" -> {
                    // Without an "android_id" argument, the app's own package name is used.
                    val appPackageName = call.argument<String?>("android_id") ?: activity.packageName
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, "market://details?id=$appPackageName".toUri()))
                        result.success(null)
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                "https://play.google.com/store/apps/details?id=$appPackageName".toUri()
                            )
                        )
                        result.success(null)
                    }
                }
                "launchUserPage" -> {
                    val userName = call.argument<String?>("android_user")
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, "market://search?q=pub:$userName".toUri()))
                        result.success(null)
                    } catch (e: ActivityNotFoundException) {
                        activity.startActivity(
                            Intent(Intent.ACTION_VIEW, "https://play.google.com/store/search?q=$userName".toUri())
                        )
                        result.success(null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        /**
         * Some branches reply at once and others reply later. Storage and contacts permission
         * requests answer from onRequestPermissionsResult when a dialog is shown.
         * requestOpenAppSettings answers from onRestart. requestWriteSettings answers at once if
         * the permission is already held, and otherwise from onRestart.
         */
        fun onPermissionCall(activity: MainActivity, call: MethodCall, result: Result) {
            activity.lastCall = call
            activity.result = result

            when (call.method) {
                "requestPermissionWriteExternalStorage" -> {
                    activity.requestStoragePermission(result)
                }
                "requestOpenAppSettings" -> {
                    activity.openAppSettings()
                }

                "requestPermissionReadContacts" -> {
                    activity.requestContactsPermission(result)
                }
                "requestContactList" -> {
                    activity.loadContactsAsync(result)
                }
                "getDownloadExternalStoragePublicDirectory" -> {
                    val directoryPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).toString()

                    result.success(directoryPath)

                }
                "requestWriteSettings" -> {
                    activity.requestWriteSettings(result)
                }
                "requestWriteSettingsStatus" -> {

                  // Reports whether the app may currently modify system settings.
                  result.success(Settings.System.canWrite(activity))


                }

                "setRingtone" -> {
                    // Positional arguments: [file path, title, target, phone number]. target is
                    // matched against string resources inside setRingtone, which sends the reply
                    // through the result field.
                    val list = call.arguments as List<String>;
                    val path = list[0]
                    val name = list[1]
                    val type = list[2]
                    activity.setRingtone(path,name,type,list[3]);
                    
                }

                "validateContentFolder" -> {

                    // Positional arguments: [folder path, file name]. validateContentFolder
                    // replies through the result field.
                    val list = call.arguments as List<String>;
                    val path = list[0]
                    val name = list[1]

                    activity.validateContentFolder(path,name);

                }
             
            }
        }


        fun onAudioStreamCall(activity: MainActivity, call: MethodCall, result: Result) {
            activity.lastCall = call
            activity.result =result

            when (call.method) {
                "play" -> {
                   // The "url" argument is turned into text with toString. A missing argument
                   // therefore reaches the player as the text "null".
                   activity.audioPlayerManager.play(call.argument<Any>("url").toString())
                    result.success(null)
                }

                "stop" -> {
                    activity.audioPlayerManager.stop()
                    result.success(null)
                }

                "pause" -> {

                    activity.audioPlayerManager.pause()
                    result.success(null)


                }

                "mute" -> {
            
                    activity.audioPlayerManager.mute()
                    result.success(null)

                }

                "onError" -> {

                    // Only acknowledges the call; the player is not touched.
                    result.success(null)
                }



                else -> result.notImplemented()
            }
        }

            /**
             * Walks every contact and keeps those whose HAS_PHONE_NUMBER is above 0. For each kept
             * contact it queries the phone table by contact id and adds one JSON string per
             * number, shaped as {"key": name, "value": number}. A contact with two numbers gives
             * two entries with the same key. The reply is an empty list when the cursor is null or
             * holds no rows.
             */
            fun queryContacts(activity: MainActivity,result: Result) {
                val contactList = ArrayList<String>()
                val cr = activity.getContentResolver()
                val cur = cr.query( ContactsContract.Contacts.CONTENT_URI, null, null, null, null)
                if (cur != null && cur.getCount() > 0) {
                    while (cur.moveToNext()) {


                        // HAS_PHONE_NUMBER is read as a string and parsed to an Int before the
                        // comparison.
                        if (cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).toInt() > 0) {
                            val id: String? = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts._ID)
                            )
                            val name: String? = cur.getString(
                                cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                            )

                            val pCur: Cursor? = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                arrayOf(id),
                                null
                            )

                            if (pCur != null && pCur.getCount() > 0) {

                                    while (pCur.moveToNext()) {
                                        val phoneNo: String? = pCur.getString(
                                            pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                                        val dataObject = JSONObject().apply {
                                            put("key", name)
                                            put("value", phoneNo)

                                        }
                                     contactList.add(dataObject.toString())

                                 }
                            }
                            // Each per-contact phone cursor is closed before moving on to the next
                            // contact.
                            pCur?.close()
                        }
                    }
                }
                cur?.close()

                // This runs on the worker thread, and Flutter channel results must be sent on the
                // platform's main thread, so the reply is posted with runOnUiThread.
                activity.runOnUiThread {
                    replyContactList(result,contactList)
                }
            }

        fun replyContactList(result: Result, contactList: ArrayList<String>){
            result.success(contactList)

        }

         /**
          * Receives AudioPlayerManager listener callbacks and forwards them to sendPlayerEvent.
          */
         fun dispatchPlayerState(activity: MainActivity, state: AudioPlayerManager.PlayerState) {
                     activity.sendPlayerEvent(state)

    
        }

    }

    private fun setupAudioStreamChannel() {
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger
        playerChannel =
            MethodChannel(messenger!!, "sampleapps/audio_stream_player")
        playerChannel.setMethodCallHandler { call, result -> onAudioStreamCall(this, call, result) }
    }

    private fun setupPermissionChannel() {
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger
        val channel =
            MethodChannel(messenger!!, "sampleapps/requestNativePermission")
        channel.setMethodCallHandler { call, result -> onPermissionCall(this, call, result) }
    }

    private fun setupStoreChannel() {
        val messenger = flutterEngine?.dartExecutor?.binaryMessenger
        val channel = MethodChannel(messenger!!, "sampleapps/launch_store")
        channel.setMethodCallHandler { call, result -> onStoreCall(this, call, result) }
    }


    private fun setupAudioPlayer(){

          audioPlayerManager = AudioPlayerManager(this).apply {
            // The listener sends events through playerChannel. That field is only assigned later,
            // in setupAudioStreamChannel, so any state change before then cannot reach Dart.
            setListener { state -> dispatchPlayerState(this@MainActivity, state) }
        }


    }


    /**
     * Opens this app's details page in system settings. The pending requestOpenAppSettings call is
     * answered in onRestart with the current WRITE_EXTERNAL_STORAGE status.
     */
    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.parse("package:${this@MainActivity.packageName}")
        intent.data = uri
        startActivity(intent)
    }

   private fun sendPlayerEvent(state:AudioPlayerManager.PlayerState) {
        // Maps each listed player state to a Dart method name. Any state not listed returns early,
        // and nothing is sent.
        val methodName = when(state) {
            AudioPlayerManager.PlayerState.PLAYING  -> "audio.onStart"
            AudioPlayerManager.PlayerState.STOPPED  -> "audio.onStop"
            AudioPlayerManager.PlayerState.ERROR  -> "audio.onError"
            AudioPlayerManager.PlayerState.PAUSED  -> "audio.onPause"
            AudioPlayerManager.PlayerState.COMPLETED  -> "audio.onComplete"
            AudioPlayerManager.PlayerState.MUTED  -> "audio.onMuted"
            else -> return
        }
        playerChannel.invokeMethod(methodName, null)
    }

    private fun requestContactsPermission(result: Result) {
        // Asks for both read and write contacts access if either one is missing.
        // onRequestPermissionsResult only checks the first grant result, which is READ_CONTACTS.
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@MainActivity,
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
                CONTACTS_PERMISSION_CODE)
        }
        else{
              result.success(PERMISSION_GRANTED)
        }
    }

    private fun requestStoragePermission(result:Result) {
        // When permission is already held, the reply is sent at once; otherwise it comes from
        // onRequestPermissionsResult after the dialog.
        if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this@MainActivity,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                STORAGE_PERMISSION_CODE)

        } else {
              result.success(PERMISSION_GRANTED)
        }
    }


    private fun  requestWriteSettings(result: MethodChannel.Result) {
        // When already allowed, the method replies true and clears lastCall so onRestart will not
        // reply again. Otherwise it opens the system screen and leaves lastCall set to
        // requestWriteSettings, so onRestart can send the result.
        if(  Settings.System.canWrite(this)){
            result.success(true)
            lastCall = MethodCall("", null)
        }else{
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:${this.packageName}")
            startActivity(intent)
        }
    }

    /**
     * Registers the audio file in MediaStore as a ringtone, notification and alarm sound, then
     * applies it. The "all contact" target assigns it to one contact found by phone number. Any
     * other target sets the system default ringtone, alarm or notification sound. The reply goes
     * through the result field as true or false.
     */
    private fun setRingtone(path: String, title: String, target: String, phoneNumber: String) {
        val audioFile = File(path)
        val values = ContentValues()
        // On Q and newer, MediaStore places a copy under the Ringtones folder and the bytes are
        // written into the new entry. Older versions point DATA at the existing file instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
        } else {
            values.put(MediaStore.Audio.Media.DATA, audioFile.absolutePath)
        }
        values.put(MediaStore.MediaColumns.TITLE, title)
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(audioFile.toUri()))
        values.put(MediaStore.MediaColumns.SIZE, audioFile.length())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On R and newer, the artist column is set to the app's name.
            values.put(MediaStore.Audio.AudioColumns.ARTIST, getString(R.string.app_name))
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, title)
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true)
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true)
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true)
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false)

        val ringtoneUri = audioFile.toUri()

        if (ringtoneUri == null) {
            result.success(false)
            return
        }

        // target is compared with the localized resource text, so Dart must send exactly that
        // string.
        if (target == context.getString(R.string.allContact)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = this.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                // success only becomes true after the bytes are written inside the nested try. Any
                // failure leaves it false.
                var success = false
                // Copy the audio file into the new MediaStore entry
                try {
                    // Copies the whole file in one buffer sized from audioFile.length(). success
                    // stays false if any step throws.
                    this.contentResolver.openOutputStream(uri!!)!!.use { output ->
                        val fileData = ByteArray(audioFile.length().toInt())
                        try {
                            val input =
                                BufferedInputStream(FileInputStream(audioFile))
                            input.read(fileData, 0, fileData.size)
                            input.close()
                            output.write(fileData)
                            output.close()
                            output.flush()
                            success = true
                        } catch (ignored: IOException) {

                        }
                    }
                } catch (error: Exception) {
                    success = false
                }

                // The contact step runs only after the MediaStore entry exists and its bytes were
                // copied.
                if (uri != null && success) {
                    // Assign the ringtone to the contact matching the given phone number
                    try {
                        val phoneLookupUri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            phoneNumber
                        )
                        val projection = arrayOf(
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.LOOKUP_KEY
                        )
                        val c = this.contentResolver.query(phoneLookupUri, projection, null, null, null)
                        // Only the first contact matching the number is used. Its _ID and
                        // LOOKUP_KEY, columns 0 and 1 of the projection, form the lookup URI.
                        val lookupUri = c!!.use {
                            c.moveToFirst()
                            ContactsContract.Contacts.getLookupUri(
                                c.getLong(0), c.getString(1)
                            )
                        }
                        if (lookupUri == null) {
                            result.success(false)
                            return
                        }
                        // The same values object, still holding the media columns, gets
                        // CUSTOM_RINGTONE set to the new MediaStore URI and is used to update the
                        // contact.
                        values.put(ContactsContract.Data.CUSTOM_RINGTONE, uri.toString())
                        this.contentResolver.update(lookupUri, values, null, null)
                    } catch (error: Exception) {
                        success = false
                    }
                }
                // Replies true only when the entry was created, its bytes were copied and the
                // contact update threw nothing.
                result.success(uri != null && success)


            } else {
                // Before Q, the contact is looked up first, and the media row is created only once
                // a lookup URI exists.
                val phoneLookupUri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    phoneNumber
                )
                val projection = arrayOf(
                    ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.LOOKUP_KEY
                )
                val c = this.contentResolver.query(phoneLookupUri, projection, null, null, null)
                c!!.moveToFirst()
                try {
                    val lookupUri = ContactsContract.Contacts.getLookupUri(
                        c.getLong(0), c.getString(1)
                    )
                    if (lookupUri != null) {
                        val audioContentUri = MediaStore.Audio.Media.getContentUriForPath(audioFile.absolutePath)
                        // Removes any existing media row for this file path, so the insert that
                        // follows creates a fresh row for the same file.
                        this.contentResolver.delete(
                            audioContentUri!!,
                            MediaStore.MediaColumns.DATA + "=?",
                            arrayOf(audioFile.absolutePath)
                        )
                        val newUri = this.contentResolver.insert(audioContentUri, values)
                        if (newUri != null) {
                            values.put(ContactsContract.Data.CUSTOM_RINGTONE, newUri.toString())
                            this.contentResolver.update(lookupUri, values, null, null)
                        }
                        // Replies true when the media row was inserted, even if the contact update
                        // changes no rows.
                        result.success(newUri != null)
                    }
                } catch (error: Exception) {
                    result.success(false)
                    return
                } finally {
                    // The lookup cursor is closed on both the normal and the exception paths.
                    c.close()
                }

            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uri = this.contentResolver.insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values
                )
                var success = false
                // Copy the audio file into the new MediaStore entry
                try {
                    this.contentResolver.openOutputStream(uri!!)!!.use { output ->
                        val fileData = ByteArray(audioFile.length().toInt())
                        try {
                            val input =
                                BufferedInputStream(FileInputStream(audioFile))
                            input.read(fileData, 0, fileData.size)
                            input.close()
                            output.write(fileData)
                            output.close()
                            output.flush()
                            success = true
                        } catch (ignored: IOException) {

                        }
                    }
                } catch (error: Exception) {
                    success = false
                }

                if (uri != null && success) {
                    // The target chooses which system default to set. A target that matches none
                    // of the three strings changes no default but still replies true.
                    if (target == context.getString(R.string.allCall)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE, uri
                        )
                    } else if (target == context.getString(R.string.allAlarm)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_ALARM,
                            uri
                        )
                    } else if (target == context.getString(R.string.allNotification)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_NOTIFICATION, uri
                        )
                    }
                }
                result.success(uri != null && success)

            } else {
                // Before Q, the existing file is registered in place: old rows for its path are
                // deleted, then a new row is inserted.
                val audioContentUri = MediaStore.Audio.Media.getContentUriForPath(audioFile.absolutePath)

                this.contentResolver.delete(
                    audioContentUri!!,
                    MediaStore.MediaColumns.DATA + "=?",
                    arrayOf(audioFile.absolutePath)
                )
                val newUri = this.contentResolver.insert(audioContentUri, values)
                if (newUri != null) {
                    if (target == context.getString(R.string.allCall)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_RINGTONE, newUri
                        )
                    } else if (target == context.getString(R.string.allAlarm)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context, RingtoneManager.TYPE_ALARM,
                            newUri
                        )
                    } else if (target == context.getString(R.string.allNotification)) {
                        RingtoneManager.setActualDefaultRingtoneUri(
                            context,
                            RingtoneManager.TYPE_NOTIFICATION, newUri
                        )
                    }
                }
                // Replies true only when the insert returned a URI.
                result.success(newUri != null)

            }
        }
    }

      /**
       * Checks only the names directly inside the folder, with an exact, case-sensitive match. If
       * listing returns null, for example because the path is missing or is not a directory, the
       * reply is false.
       */
      private fun validateContentFolder(path: String, name: String) {
          val folder = File(path)
          val fileList: Array<String>? = folder.list()

          var isFind = false

          fileList?.forEach { file ->
              if (file == name) {
                  isFind = true
                  // return@forEach only ends the current lambda call, so iteration continues, but
                  // isFind stays true.
                  return@forEach
              }
          }

          result.success(isFind)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the player's resources when the activity is destroyed.
        audioPlayerManager.release()
    }


    /**
     * Both request codes share this logic, and only the first permission decides the reply.
     * Example: in the contacts dialog, READ granted and WRITE denied gives grantResults[0] as
     * granted, so the reply is 1. An empty grantResults or another request code sends nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        if (requestCode == STORAGE_PERMISSION_CODE || requestCode == CONTACTS_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                result.success(PERMISSION_GRANTED)

            } else if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A rationale flag of true means the user denied but can be asked again, giving 2.
                // False gives 3.
                if (shouldShowRequestPermissionRationale(permissions[0])) {
                    result.success(PERMISSION_RATIONALE)

                } else {

                   result.success(PERMISSION_DENIED)
                }
                return

            }
        }

    }

    // Answers calls still waiting after the user comes back from the settings screens
    override fun onRestart() {
        super.onRestart()

        // onRestart runs when the user returns from a settings screen; lastCall tells which
        // request is waiting for its answer, and is cleared once that request is answered.
        if(::result.isInitialized){
            if(lastCall.method == "requestWriteSettings" ) {
                // The reply is the current write-settings permission, checked after the user comes
                // back.
                result.success(Settings.System.canWrite(this))
                lastCall = MethodCall("", null)
            }
        }

        if(::result.isInitialized){
            if(lastCall.method == "requestOpenAppSettings" ) {
              // After the app settings page, the reply is a plain boolean for storage permission,
              // not one of the 1/2/3 codes.
              val status =  ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                result.success(status)
                lastCall = MethodCall("", null)
            }
        }


    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered first, then the audio player is created. The player must exist
        // before the audio channel handler can use it.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        setupAudioPlayer()
        setupStoreChannel()
        setupPermissionChannel()
        setupAudioStreamChannel()
    }


}
