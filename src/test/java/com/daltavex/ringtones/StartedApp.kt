package com.daltavex.ringtones

import android.app.Activity
import android.os.Looper
import android.provider.ContactsContract
import android.provider.MediaStore
import com.android.providers.contacts.ContactsProvider
import com.android.providers.media.MediaProvider
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val STORE = "sampleapps/launch_store"
const val PERMISSIONS = "sampleapps/requestNativePermission"
const val AUDIO = "sampleapps/audio_stream_player"

/**
 * The app as Android starts it: the device's contacts and media store, then the manifest's launcher
 * activity created, started and resumed. send() calls a channel as the Dart side does.
 */
class StartedApp {
    val contacts: ContactsProvider = Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)

    init {
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    }

    private val application = RuntimeEnvironment.getApplication()
    private val launch = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
    val controller = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
    val activity = controller.get() as MainActivity
    val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    fun send(channel: String, method: String, arguments: Any? = null) = messenger.send(channel, method, arguments)

    /** Runs the main thread until the app has answered, for three seconds at most. */
    fun await(reply: BinaryMessenger.Reply): BinaryMessenger.Reply {
        for (i in 1..300) {
            if (reply.answered) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        return reply
    }
}
