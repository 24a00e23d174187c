/*
 * Bridges a Flutter method channel named "craft/audio" to Android MediaPlayer playback of looping
 * music decks and one-shot sounds. onMethodCall dispatches each call by name. It creates a Deck or
 * OneShot for an id on first use and reuses it afterwards. Decks loop by scheduling a main-thread
 * seek back to the loop start. One-shots report completion over the channel with a per-slot token.
 * Detaching stops every deck, releases every one-shot and removes the call handler.
 */
package ai.solriria.atelierryza

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

private const val TAG = "CraftAudio"

class AudioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var channel: MethodChannel? = null

    /**
     * Entries are removed only on detach, so an id keeps its player across calls.
     */
    private val decks = mutableMapOf<String, Deck>()
    private val oneShots = mutableMapOf<String, OneShot>()

    private val main = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "craft/audio").also {
            it.setMethodCallHandler(this)
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        decks.values.forEach { it.stop() }
        decks.clear()
        oneShots.values.forEach { it.release() }
        oneShots.clear()
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "deck.load" -> {
                val deckId = call.argument<String>("deckId")
                val path = call.argument<String>("path")
                val loopStartMs = call.argument<Int>("loopStartMs")
                val loopEndMs = call.argument<Int>("loopEndMs")
                val encoderDelayFrames = call.argument<Int>("encoderDelayFrames") ?: 0
                if (deckId == null || path == null || loopStartMs == null || loopEndMs == null) {
                    result.error("bad_args", "deck.load", null); return
                }
                // A reused deck's load releases its previous player before preparing the new file.
                val deck = decks.getOrPut(deckId) { Deck(deckId) }
                deck.load(path, loopStartMs, loopEndMs, encoderDelayFrames)
                result.success(null)
            }
            "deck.play" -> { deck(call)?.play(); result.success(null) }
            "deck.pause" -> { deck(call)?.pause(); result.success(null) }
            "deck.stop" -> { deck(call)?.stop(); result.success(null) }
            "deck.setVolume" -> {
                // A missing volume or unknown deck is ignored, and the call still answers success.
                val v = call.argument<Double>("volume")?.toFloat()
                if (v != null) { deck(call)?.setVolume(v) }
                result.success(null)
            }

            "oneShot.play" -> {
                val slotId = call.argument<String>("slotId")
                val path = call.argument<String>("path")
                if (slotId == null || path == null) { result.error("bad_args", "oneShot.play", null); return }
                val vol = (call.argument<Double>("volume") ?: 1.0).toFloat()
                val slot = oneShots.getOrPut(slotId) { OneShot(slotId) }
                // The returned token lets Dart match a later oneShot.complete to this play,
                // because a newer play on the same slot gets a higher token.
                val token = slot.play(path, vol) { notifyComplete(slotId, it) }
                result.success(token)
            }
            "oneShot.stop" -> {
                call.argument<String>("slotId")?.let { oneShots[it]?.stop() }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returns null for a missing id or an unknown deck, which the play, pause and stop branches
     * treat as a no-op.
     */
    private fun deck(call: MethodCall): Deck? =
        call.argument<String>("deckId")?.let { decks[it] }

    // Completion callbacks may arrive off the main thread; the channel must be used on it.
    private fun notifyComplete(slotId: String, token: Int) {
        main.post {
            channel?.invokeMethod(
                "oneShot.complete",
                mapOf("slotId" to slotId, "token" to token),
            )
        }
    }
}

private class Deck(deckId: String) {
    private var player: MediaPlayer? = null
    private var loopStartMs = 0
    private var loopEndMs = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seeks to the loop start and then calls play, which re-arms this runnable for the next pass.
     */
    private val loopBack = Runnable { player?.seekTo(loopStartMs); play() }

    fun load(path: String, loopStartMs: Int, loopEndMs: Int, encoderDelayFrames: Int) {
        pause()
        player?.release()
        player = null
        // Both loop points lie after the encoder's priming frames.
        val format = MediaExtractor().run { setDataSource(path); getTrackFormat(0).also { release() } }
        // Integer division truncates: 2112 frames at 44100 Hz gives 2112000 / 44100 = 47 ms.
        val delayMs = encoderDelayFrames * 1000 / format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        this.loopStartMs = loopStartMs + delayMs
        this.loopEndMs = loopEndMs + delayMs
        // prepare() is synchronous, so load blocks the calling thread until the file is ready.
        player = MediaPlayer().apply { setDataSource(path); prepare() }
    }

    fun play() {
        val p = player ?: return
        p.start()
        // Removing first keeps a single pending loop-back even when play is called repeatedly.
        handler.removeCallbacks(loopBack)
        // The delay is the time left until the loop end: at 3000 ms with loopEndMs 10047, the
        // loop-back fires in 7047 ms.
        handler.postDelayed(loopBack, (loopEndMs - p.currentPosition).toLong())
    }

    fun pause() { handler.removeCallbacks(loopBack); player?.let { if (it.isPlaying) it.pause() } }
    /**
     * The player stays prepared and is only rewound, so play can start again without a reload.
     */
    fun stop() { pause(); player?.seekTo(0) }
    fun setVolume(volume: Float) { player?.setVolume(volume, volume) }
}

private class OneShot(slotId: String) {
    private var player: MediaPlayer? = null
    private var lastToken = 0

    fun play(path: String, volume: Float, onComplete: (Int) -> Unit): Int {
        release()
        // Tokens start at 1 and increase per slot, so each play on a slot gets a distinct value.
        val token = ++lastToken
        player = MediaPlayer().apply {
            setDataSource(path); prepare(); setVolume(volume, volume)
            // The listener captures this play's token, not lastToken, so it reports the value this
            // call returned.
            setOnCompletionListener { onComplete(token) }; start()
        }
        return token
    }

    /**
     * The stopped player stays held until the next play or release frees it.
     */
    fun stop() { player?.stop() }
    fun release() { player?.release(); player = null }
}
