/*
 * Drives the hotone_developer_kit channel and checks, through ShadowDrumEngine.calls, which
 * DrumEngine method each call reaches and with what arguments. Building the host resets that log,
 * and attaching adds the init entry, so each test starts with only that entry. Setters are checked
 * by reading the value back through the matching getter. Audio calls are checked by the values and
 * files they return. The last test covers a wrong argument type, a missing argument and an unknown
 * name.
 */
package host

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.robolectric.ShadowDrumEngine

@RunWith(RobolectricTestRunner::class)
class HotoneDeveloperKitPluginTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own host and a freshly
     * reset engine log.
     */
    private val host = FlutterHost()

    @After
    fun detach() = host.detach()

    private fun call(method: String, arguments: Any? = null) = host.call("hotone_developer_kit", method, arguments)

    /** The call answers success(null) and reaches the engine as [engineCall]. */
    private fun assertReachesEngine(engineCall: String, method: String, arguments: Any? = null) {
        assertEquals("success null", call(method, arguments).toString())
        // Only the last entry is compared, so init and earlier calls in the same test don't
        // matter.
        assertEquals(engineCall, ShadowDrumEngine.calls.last())
    }

    @Test
    fun attachingInitsTheEngineOnce() {
        // The context argument is recorded through its toString, so the expected entry is built
        // from the same application.
        val once = listOf("init(${host.app})")
        assertEquals(once, ShadowDrumEngine.calls)
        assertEquals("success null", call("init").toString())
        // Calling init over the channel still answers success but leaves the log unchanged, so the
        // engine is initialised only once, when the plugin attaches.
        assertEquals(once, ShadowDrumEngine.calls)
    }

    @Test
    fun settingsAreReadBack() {
        assertReachesEngine("setVelocity(90)", "setVelocity", mapOf("velocity" to 90))
        assertEquals(90, call("getVelocity").value)
        assertReachesEngine("setBpm(132)", "setBpm", mapOf("bpm" to 132))
        assertEquals(132, call("getBpm").value)
        assertReachesEngine("setTranspose(-3)", "setTranspose", mapOf("semitones" to -3))
        assertEquals(-3, call("getTranspose").value)
        assertReachesEngine("setTransposeForTrack(2, 5)", "setTransposeForTrack", mapOf("trackIndex" to 2, "semitones" to 5))
        // getTransposeForTrack takes no track index and gives back the last semitones set, here 5
        // for track 2.
        assertEquals(5, call("getTransposeForTrack").value)
    }

    @Test
    fun loadingReachesTheEngineWithItsPath() {
        // Each path reaches the engine unchanged.
        assertReachesEngine("initWithWaveDicPathJson(waves.json)", "initWithWaveDicPathJson", mapOf("path" to "waves.json"))
        assertReachesEngine("openMidiFilePath(a.mid)", "openMidiFilePath", mapOf("path" to "a.mid"))
        assertReachesEngine("openMidiFilePathUseLastTick(b.mid)", "openMidiFilePathUseLastTick", mapOf("path" to "b.mid"))
    }

    @Test
    fun drumPlaysPausesAndStops() {
        // The channel's method names differ from the engine's: play reaches playDrum.
        assertReachesEngine("playDrum(true)", "play", mapOf("isLoop" to true))
        assertReachesEngine("pauseDrum()", "pause")
        assertReachesEngine("stopDrum()", "stop")
    }

    @Test
    fun accompanimentLoadsPlaysPausesResumesAndStops() {
        assertReachesEngine("loadAccompanimentMidi(c.mid)", "loadAccompanimentMidi", mapOf("path" to "c.mid"))
        val play = mapOf("isLoop" to true, "loopIndex" to 2, "jumpPrelude" to false, "hasPrelude" to true)
        // The argument map is unordered, but the engine receives the values in a fixed order:
        // isLoop, loopIndex, jumpPrelude, hasPrelude.
        assertReachesEngine("playAccompanimentDrum(true, 2, false, true)", "playAccompaniment", play)
        assertReachesEngine("pauseAccompanimentDrum()", "pauseAccompanimentDrum")
        assertReachesEngine("resumeAccompanimentDrum()", "resumeAccompanimentDrum")
        // stopAccompaniment reaches stopAccompanimentDrum, the only pair in this group whose names
        // differ.
        assertReachesEngine("stopAccompanimentDrum()", "stopAccompaniment")
    }

    @Test
    fun accompaniment2PlaysPausesResumesAndStops() {
        // This method takes its loop flag under the key "loop", not "isLoop".
        val play = mapOf("loop" to false, "jumpPrelude" to true, "startBeat" to 3, "beatsPerGroup" to 4)
        assertReachesEngine("playAccompanimentDrum2(false, true, 3, 4)", "playAccompanimentDrum2", play)
        assertReachesEngine("pauseAccompanimentDrum2()", "pauseAccompanimentDrum2")
        assertReachesEngine("resumeAccompanimentDrum2()", "resumeAccompanimentDrum2")
        assertReachesEngine("stopAccompanimentDrum2()", "stopAccompanimentDrum2")
    }

    @Test
    fun trackIsMuted() {
        assertReachesEngine("setTrackMute(1, true)", "setTrackMute", mapOf("trackIndex" to 1, "muted" to true))
    }

    @Test
    fun audioCallsAnswerTheEngineResult() {
        // Eight arbitrary bytes, some negative, so a lossy copy or a signed/unsigned mix-up would
        // show.
        val bytes = byteArrayOf(0x52, 0x49, 0x46, 0x46, -1, -2, 0, -128)
        val wav = dir.newFile("drum.wav").apply { writeBytes(bytes) }
        // outSampleRate is a Double here. The same call with an Int 44100 answers an error in the
        // last test.
        val normal = mapOf("pathfile" to wav.path, "outSampleRate" to 44100.0, "outNumChannels" to 2, "outBitsPerSample" to 16)
        assertArrayEquals(bytes, call("getNormalWav", normal).value as ByteArray)
        // 5000000000 is beyond the Int range, so it passes only if cloData travels as a Long. The
        // engine's value comes back unchanged.
        assertEquals(5_000_000_000L, call("cloConvertSampleRate", mapOf("cloData" to 5_000_000_000L, "sampleRate" to 48000.0)).value)
        val out = dir.root.resolve("out.clo")
        // sizePtr 4294967296 is 2^32, also beyond Int. The wav file serves as both inputFile and
        // namfile, so both can be read and the engine answers 0.
        val nam = mapOf(
            "inputFile" to wav.path, "outputFile" to out.path, "namfile" to wav.path,
            "cloData" to 5_000_000_000L, "sizePtr" to 4_294_967_296L,
        )
        assertEquals(0, call("namConvertCloData", nam).value)
        // Both Longs must reach the engine in full, as 5000000000 and 4294967296.
        assertEquals("namConvertCloData(${wav.path}, ${out.path}, ${wav.path}, 5000000000, 4294967296)", ShadowDrumEngine.calls.last())
    }

    @Test
    fun wrongOrMissingArgumentsAnswerAnErrorAndUnknownNamesNotImplemented() {
        // The only difference from the earlier call is the Int sample rate, and the expected
        // answer is an error.
        val whole = mapOf("pathfile" to "drum.wav", "outSampleRate" to 44100, "outNumChannels" to 2, "outBitsPerSample" to 16)
        assertEquals("error", call("getNormalWav", whole).kind)
        // With no bpm argument the call is expected to answer an error, not to reach the engine
        // with a default.
        assertEquals("error", call("setBpm", emptyMap<String, Any>()).kind)
        // An unknown method name answers notImplemented, not an error.
        assertEquals("notImplemented", call("tapTempo").toString())
    }
}
