/*
 * Bridges Dart calls on the hotone_developer_kit method channel to a single lazily created
 * DrumEngine. onAttachedToEngine stores the binding, registers this object as the handler and
 * builds the engine. onMethodCall reads named arguments from a map, forwards them to the matching
 * native method and replies with null or the native return value. onDetachedFromEngine unregisters
 * the handler and drops the engine, so a later attach builds and initialises a fresh one through
 * ensureDrumEngine.
 */
package com.example.hotone_developer_kit

import androidx.annotation.NonNull
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class HotoneDeveloperKitPlugin :
    FlutterPlugin,
    MethodCallHandler {
    /**
     * Assigned in onAttachedToEngine; calling onDetachedFromEngine before any attach would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    /**
     * Null until the first ensureDrumEngine call and reset to null on detach.
     */
    private var drumEngine: DrumEngine? = null
    /**
     * Kept only so ensureDrumEngine can reach applicationContext, so it must be set before the
     * first engine is built.
     */
    private lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding

    companion object {
        private const val TAG = "HotoneDeveloperKit"
    }

    // 确保DrumEngine初始化
    private fun ensureDrumEngine(): DrumEngine {
        // Not synchronized; it relies on attach and channel calls running on the platform main
        // thread, which is where Flutter delivers method calls by default.
        if (drumEngine == null) {
            val engine = DrumEngine()
            val context = flutterPluginBinding.applicationContext
            engine.init(context)
            // Stored only after init returns, so if init throws, the field stays null and the next
            // call retries with a new instance.
            drumEngine = engine
        }
        // Cannot fail: the field was either already set or assigned just above on the same thread.
        return drumEngine!!
    }

    override fun onAttachedToEngine(
        @NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding,
    ) {
        // Must come before ensureDrumEngine below, which reads applicationContext from this
        // binding.
        this.flutterPluginBinding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "hotone_developer_kit")
        channel.setMethodCallHandler(this)
        // 初始化DrumEngine
        ensureDrumEngine()
    }

    override fun onMethodCall(
        @NonNull call: MethodCall,
        @NonNull result: Result,
    ) {
        // Every branch goes through ensureDrumEngine, so any call, getters included, builds the
        // engine if it is missing; an unknown method name gets notImplemented.
        when (call.method) {
            "init" -> {
                ensureDrumEngine()
                result.success(null)
            }
            "getVelocity" -> result.success(ensureDrumEngine().getVelocity())
            "setVelocity" -> {
                // If arguments are not a map, or the key is missing or of another type, the cast
                // throws before the engine is touched and no success reply is sent.
                val velocity = (call.arguments as Map<*, *>)["velocity"] as Int
                ensureDrumEngine().setVelocity(velocity)
                result.success(null)
            }
            "initWithWaveDicPathJson" -> {
                val path = (call.arguments as Map<*, *>)["path"] as String
                ensureDrumEngine().initWithWaveDicPathJson(path)
                result.success(null)
            }
            "openMidiFilePath" -> {
                val path = (call.arguments as Map<*, *>)["path"] as String
                ensureDrumEngine().openMidiFilePath(path)
                result.success(null)
            }
            "openMidiFilePathUseLastTick" -> {
                val path = (call.arguments as Map<*, *>)["path"] as String
                ensureDrumEngine().openMidiFilePathUseLastTick(path)
                result.success(null)
            }
            "setBpm" -> {
                val bpm = (call.arguments as Map<*, *>)["bpm"] as Int
                ensureDrumEngine().setBpm(bpm)
                result.success(null)
            }
            "getBpm" -> result.success(ensureDrumEngine().getBpm())
            "setTranspose" -> {
                val semitones = (call.arguments as Map<*, *>)["semitones"] as Int
                ensureDrumEngine().setTranspose(semitones)
                result.success(null)
            }
            "getTranspose" -> result.success(ensureDrumEngine().getTranspose())
            "setTransposeForTrack" -> {
                val args = call.arguments as Map<*, *>
                val trackIndex = args["trackIndex"] as Int
                val semitones = args["semitones"] as Int
                ensureDrumEngine().setTransposeForTrack(trackIndex, semitones)
                result.success(null)
            }
            "getTransposeForTrack" -> result.success(ensureDrumEngine().getTransposeForTrack())
            "play" -> {
                val isLoop = (call.arguments as Map<*, *>)["isLoop"] as Boolean
                ensureDrumEngine().playDrum(isLoop)
                result.success(null)
            }
            "stop" -> {
                ensureDrumEngine().stopDrum()
                result.success(null)
            }
            "pause" -> {
                ensureDrumEngine().pauseDrum()
                result.success(null)
            }
            "loadAccompanimentMidi" -> {
                val path = (call.arguments as Map<*, *>)["path"] as String
                ensureDrumEngine().loadAccompanimentMidi(path)
                result.success(null)
            }
            "playAccompaniment" -> {
                val args = call.arguments as Map<*, *>
                // The Dart key isLoop feeds the engine parameter named loop.
                val isLoop = args["isLoop"] as Boolean
                val loopIndex = args["loopIndex"] as Int
                val jumpPrelude = args["jumpPrelude"] as Boolean
                val hasPrelude = args["hasPrelude"] as Boolean
                ensureDrumEngine().playAccompanimentDrum(isLoop, loopIndex, jumpPrelude, hasPrelude)
                result.success(null)
            }
            "pauseAccompanimentDrum" -> {
                ensureDrumEngine().pauseAccompanimentDrum()
                result.success(null)
            }
            "resumeAccompanimentDrum" -> {
                ensureDrumEngine().resumeAccompanimentDrum()
                result.success(null)
            }
            "stopAccompaniment" -> {
                ensureDrumEngine().stopAccompanimentDrum()
                result.success(null)
            }
            "playAccompanimentDrum2" -> {
                val args = call.arguments as Map<*, *>
                // The second accompaniment variant uses the key loop, not isLoop, for the same
                // kind of flag.
                val loop = args["loop"] as Boolean
                val jumpPrelude = args["jumpPrelude"] as Boolean
                val startBeat = args["startBeat"] as Int
                val beatsPerGroup = args["beatsPerGroup"] as Int
                ensureDrumEngine().playAccompanimentDrum2(loop, jumpPrelude, startBeat, beatsPerGroup)
                result.success(null)
            }
            "pauseAccompanimentDrum2" -> {
                ensureDrumEngine().pauseAccompanimentDrum2()
                result.success(null)
            }
            "resumeAccompanimentDrum2" -> {
                ensureDrumEngine().resumeAccompanimentDrum2()
                result.success(null)
            }
            "stopAccompanimentDrum2" -> {
                ensureDrumEngine().stopAccompanimentDrum2()
                result.success(null)
            }
            "setTrackMute" -> {
                val args = call.arguments as Map<*, *>
                val trackIndex = args["trackIndex"] as Int
                val muted = args["muted"] as Boolean
                ensureDrumEngine().setTrackMute(trackIndex, muted)
                result.success(null)
            }
            "getNormalWav" -> {
                val args = call.arguments as Map<*, *>
                val pathfile = args["pathfile"] as String
                // Must arrive as a Dart double, for example 44100.0; an integer 44100 decodes as
                // Integer and this cast throws.
                val sampleRate = args["outSampleRate"] as Double
                val numChannels = args["outNumChannels"] as Int
                val bitsPerSample = args["outBitsPerSample"] as Int
                val byteArray = ensureDrumEngine().getNormalWav(pathfile, sampleRate, numChannels, bitsPerSample)
                // The native ByteArray goes back unchanged, and the standard codec delivers it to
                // Dart as a Uint8List.
                result.success(byteArray)
            }
            "cloConvertSampleRate" -> {
                val args = call.arguments as Map<*, *>
                val cloData = args["cloData"] as Long
                val sampleRate = args["sampleRate"] as Double
                val newCloData = ensureDrumEngine().cloConvertSampleRate(cloData, sampleRate)
                // The native Long is returned as is, so Dart can pass it back as cloData in a
                // later call.
                result.success(newCloData)
            }
            "namConvertCloData" -> {
                val args = call.arguments as Map<*, *>
                val inputFile = args["inputFile"] as String
                val outputFile = args["outputFile"] as String
                val namfile = args["namfile"] as String
                val cloData = args["cloData"] as Long
                val sizePtr = args["sizePtr"] as Long

                // The native status code is returned without interpretation; this plugin neither
                // checks it nor turns it into an error.
                val status = ensureDrumEngine().namConvertCloData(inputFile, outputFile, namfile, cloData, sizePtr)
                result.success(status)
            }
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(
        @NonNull binding: FlutterPlugin.FlutterPluginBinding,
    ) {
        // Clearing the handler stops further calls from reaching this object, and dropping the
        // reference means the next attach constructs and initialises a new engine.
        channel.setMethodCallHandler(null)
        drumEngine = null
    }
}
