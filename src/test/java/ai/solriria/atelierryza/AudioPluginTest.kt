/*
 * Drives AudioPlugin under Robolectric by sending calls on channel craft/audio through the stub
 * messenger, then checks the shadow MediaPlayer and the calls recorded toward Dart. Each test gets
 * a fresh plugin attached at construction, and the init block makes every created player report a
 * 9000 ms duration and keeps the latest one in player.
 */
package ai.solriria.atelierryza

import android.media.MediaFormat.createAudioFormat
import android.media.MediaPlayer
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.TimeUnit.MILLISECONDS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource.toDataSource

@RunWith(RobolectricTestRunner::class)
class AudioPluginTest {
    /**
     * Every call the plugin makes toward Dart, in order.
     */
    private val toDart = mutableListOf<MethodCall>()
    private val binding = FlutterPluginBinding(BinaryMessenger { toDart += it })
    private val plugin = AudioPlugin().apply { onAttachedToEngine(binding) }
    private lateinit var player: MediaPlayer

    init {
        // Duration 9000 ms with no preparation delay, so idle(9000) runs a one-shot to its end.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(9000, 0) }
        // Only the newest player is kept; reading player before any is created throws.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
    }

    /**
     * Returns the handler's reply: the success value or, on error, only the code.
     */
    private fun send(method: String, vararg args: Pair<String, Any>) =
        binding.binaryMessenger.send("craft/audio", MethodCall(method, mapOf(*args)))

    private fun idle(ms: Long) = idleMainLooper(ms, MILLISECONDS)

    @Test
    fun deckPlaysTheIntroOnceThenTheLoop() {
        ShadowMediaExtractor.addTrack(toDataSource("a"), createAudioFormat("audio/ogg", 44100, 2), ByteArray(0))
        val deck = "deckId" to "bgm"
        send("deck.load", deck, "path" to "a", "loopStartMs" to 2000, "loopEndMs" to 6000, "encoderDelayFrames" to 2205)
        send("deck.play", deck)
        send("deck.setVolume", deck, "volume" to 0.5)
        idle(6020)
        assertEquals(6020, player.currentPosition)
        idle(480)
        // 6020 + 480 = 6500 ms, 500 ms past loopEndMs, so the position is expected at loopStartMs
        // + 500 = 2500.
        assertEquals(2500, player.currentPosition)
        assertEquals(0.5f, shadowOf(player).leftVolume)
        // A load without loopStartMs must be rejected.
        assertEquals("bad_args", send("deck.load", deck, "path" to "a", "loopEndMs" to 6000))
    }

    @Test
    fun oneShotCompletesItsLatestPlayUntilDetached() {
        val shot = arrayOf("slotId" to "ui", "path" to "b")
        assertEquals(1, send("oneShot.play", *shot))
        // Tokens count up per play; only the latest, 2, should complete.
        assertEquals(2, send("oneShot.play", *shot))
        idle(9000)
        assertEquals(listOf("oneShot.complete" to 2), toDart.map { it.method to it.argument<Int>("token") })
        send("oneShot.play", *shot)
        plugin.onDetachedFromEngine(binding)
        idle(9000)
        // Detaching before the third play ends must suppress its completion, leaving one call.
        assertEquals(1, toDart.size)
    }

    @Test
    fun otherMethodsAreNotImplemented() = assertEquals("notImplemented", send("deck.rewind"))
}
