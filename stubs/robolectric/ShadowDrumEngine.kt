// Plain stand-in for the device's native library 5868USB, which can't be had here: a Robolectric
// shadow of DrumEngine, set up in robolectric.properties. It keeps what the setters set, answers
// it from the getters, and keeps and prints each call it takes as "5868USB name(arg1, arg2)".
package stubs.robolectric

import android.content.Context
import com.example.hotone_developer_kit.DrumEngine
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.File

/**
 * Replaces DrumEngine's methods under Robolectric with ones that record each call, in order, into
 * calls and print it. Stored values live in the companion object, so every instance shares them
 * until reset clears them. setVelocity, setBpm, setTranspose and setTransposeForTrack store their
 * value, and the matching getter returns it; setTransposeForTrack keeps one value whatever
 * trackIndex it gets. getNormalWav returns the file's bytes as they are, cloConvertSampleRate
 * returns cloData unchanged, and namConvertCloData copies the input file.
 */
@Implements(DrumEngine::class)
class ShadowDrumEngine {
    companion object {
        /** Each call taken, in order, as "name(arg1, arg2)". */
        val calls = mutableListOf<String>()
        private var velocity = 0
        private var bpm = 0
        private var transpose = 0
        private var trackSemitones = 0

        fun reset() {
            calls.clear()
            velocity = 0
            bpm = 0
            transpose = 0
            trackSemitones = 0
        }

        private fun record(name: String, vararg args: Any?) {
            val call = "$name(${args.joinToString(", ")})"
            calls.add(call)
            println("5868USB $call")
        }
    }

    @Implementation fun init(context: Context) = record("init", context)

    @Implementation fun getVelocity(): Int = velocity.also { record("getVelocity") }

    @Implementation fun setVelocity(velocity: Int) {
        record("setVelocity", velocity)
        ShadowDrumEngine.velocity = velocity
    }

    @Implementation fun initWithWaveDicPathJson(path: String) = record("initWithWaveDicPathJson", path)

    @Implementation fun openMidiFilePath(path: String) = record("openMidiFilePath", path)

    @Implementation fun openMidiFilePathUseLastTick(path: String) = record("openMidiFilePathUseLastTick", path)

    @Implementation fun setBpm(bpm: Int) {
        record("setBpm", bpm)
        ShadowDrumEngine.bpm = bpm
    }

    @Implementation fun getBpm(): Int = bpm.also { record("getBpm") }

    @Implementation fun setTranspose(semitones: Int) {
        record("setTranspose", semitones)
        transpose = semitones
    }

    @Implementation fun getTranspose(): Int = transpose.also { record("getTranspose") }

    @Implementation fun setTransposeForTrack(trackIndex: Int, semitones: Int) {
        record("setTransposeForTrack", trackIndex, semitones)
        trackSemitones = semitones
    }

    @Implementation fun getTransposeForTrack(): Int = trackSemitones.also { record("getTransposeForTrack") }

    @Implementation fun playDrum(isLoop: Boolean) = record("playDrum", isLoop)

    @Implementation fun stopDrum() = record("stopDrum")

    @Implementation fun pauseDrum() = record("pauseDrum")

    @Implementation fun loadAccompanimentMidi(path: String) = record("loadAccompanimentMidi", path)

    @Implementation fun playAccompanimentDrum(loop: Boolean, loopIndex: Int, jumpPrelude: Boolean, hasPrelude: Boolean) =
        record("playAccompanimentDrum", loop, loopIndex, jumpPrelude, hasPrelude)

    @Implementation fun playAccompanimentDrum2(loop: Boolean, jumpPrelude: Boolean, startBeat: Int, beatsPerGroup: Int) =
        record("playAccompanimentDrum2", loop, jumpPrelude, startBeat, beatsPerGroup)

    @Implementation fun pauseAccompanimentDrum() = record("pauseAccompanimentDrum")

    @Implementation fun resumeAccompanimentDrum() = record("resumeAccompanimentDrum")

    @Implementation fun stopAccompanimentDrum() = record("stopAccompanimentDrum")

    @Implementation fun pauseAccompanimentDrum2() = record("pauseAccompanimentDrum2")

    @Implementation fun resumeAccompanimentDrum2() = record("resumeAccompanimentDrum2")

    @Implementation fun stopAccompanimentDrum2() = record("stopAccompanimentDrum2")

    @Implementation fun setTrackMute(trackIndex: Int, muted: Boolean) = record("setTrackMute", trackIndex, muted)

    /** The bytes of the file at pathfile as they are; empty when it can't be read. */
    @Implementation
    fun getNormalWav(pathfile: String, outSampleRate: Double, outNumChannels: Int, outBitsPerSample: Int): ByteArray {
        record("getNormalWav", pathfile, outSampleRate, outNumChannels, outBitsPerSample)
        return runCatching { File(pathfile).readBytes() }.getOrDefault(ByteArray(0))
    }

    @Implementation
    fun cloConvertSampleRate(cloData: Long, sampleRate: Double): Long {
        record("cloConvertSampleRate", cloData, sampleRate)
        return cloData
    }

    /** Copies inputFile to outputFile and answers 0, or -1 when inputFile or namfile can't be read. */
    @Implementation
    fun namConvertCloData(inputFile: String, outputFile: String, namfile: String, cloData: Long, sizePtr: Long): Int {
        record("namConvertCloData", inputFile, outputFile, namfile, cloData, sizePtr)
        if (!File(inputFile).canRead() || !File(namfile).canRead()) return -1
        File(inputFile).copyTo(File(outputFile), overwrite = true)
        return 0
    }
}
