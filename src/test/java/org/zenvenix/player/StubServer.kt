package org.zenvenix.player

import android.os.Looper
import android.view.View
import android.widget.TextView

import java.net.Socket
import java.net.URL
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import kotlin.concurrent.thread

import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zenvenix.example.HostActivity
import org.zenvenix.example.startLibraryProvider
import org.zenvenix.example.waitUntil

import rx.Single

/** Runs stubs/server.py on the library's base URL port for the whole test run, and keeps what it receives. */
object StubServer {
    val received = CopyOnWriteArrayList<JSONObject>()
    private var started = false

    fun start() {
        if (started) return
        val port = URL(RuntimeEnvironment.getApplication().getString(R.string.player_base_url)).port
        check(runCatching { Socket("127.0.0.1", port).close() }.isFailure) { "Port $port is taken: stop the stub server there first" }
        val process = ProcessBuilder("python3", "stubs/server.py", "stubs/data.json", "--port", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val output = process.inputStream.bufferedReader()
        output.readLine()
        thread(isDaemon = true) { output.forEachLine { line -> runCatching { received.add(JSONObject(line)) } } }
        started = true
    }

    /** The bodies received on paths that end with the given text, from the given point on. */
    fun bodies(pathEnd: String, since: Int = 0) =
        received.drop(since).filter { it.getString("path").endsWith(pathEnd) }.map { it.getString("body") }
}

/** The example host, signed in against the stub server. */
fun signedInHost(email: String = "ada@acme.test", password: String = "ada-pass"): HostActivity {
    StubServer.start()
    startLibraryProvider()
    val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    var outcome: String? = "pending"
    host.signIn(email, password) { outcome = it }
    waitUntil { outcome != "pending" }
    check(outcome == null) { "Sign-in failed: $outcome" }
    return host
}

/** Subscribes and runs the main looper until the call's answer arrives. */
fun <T> await(single: Single<T>, timeoutMs: Long = 10_000): Result<T> {
    var result: Result<T>? = null
    single.subscribe({ result = Result.success(it) }, { result = Result.failure(it ?: Throwable()) })
    waitUntil(timeoutMs) { result != null }
    return result!!
}

/** Runs the main looper for a stretch of Robolectric's clock, as delayed posts need. */
fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Lets half a second of real time pass with the main looper running, for replies that nothing on screen waits for. */
fun awaitReplies() = repeat(25) { Thread.sleep(20); idleFor(10) }

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
