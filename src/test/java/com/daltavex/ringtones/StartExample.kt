package com.daltavex.ringtones

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: Android (here Robolectric) starts the app, and the Dart side sends the one call given by
 * -Dchannel, -Dmethod and -Dargs (JSON). Prints the reply and every call the app sent to Dart. README's
 * start command runs it; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /** A JSON object as a map, an array as a list, as the Dart side sends them. */
    private fun fromJson(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }

    @Test
    fun start() {
        val app = StartedApp()
        val arguments = System.getProperty("args")?.let { fromJson(JSONTokener(it).nextValue()) }
        val reply = app.send(System.getProperty("channel", STORE), System.getProperty("method", "launch"), arguments)
        println("reply: ${app.await(reply)}")
        for ((channel, call) in app.messenger.sentToDart) println("sent to Dart on $channel: $call")
    }
}
