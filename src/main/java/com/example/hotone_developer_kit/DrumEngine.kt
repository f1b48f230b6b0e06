/*
 * Exposes a native drum and MIDI playback engine to Kotlin through JNI, and every method here is
 * external, so behaviour, value ranges and error handling are decided in native code. Constructing
 * an instance loads the native library, and the plugin always calls init(context) right after
 * construction, before any other method.
 */
package com.example.hotone_developer_kit

import android.content.Context

class DrumEngine {
    /**
     * Runs on every construction, but the JVM ignores a repeated load of the same library by one
     * class loader, so creating more engines does not load it twice; if the library cannot be
     * found, construction throws UnsatisfiedLinkError.
     */
    init {
        // 确保 SO 库已加载
        System.loadLibrary("5868USB")
    }

    // === 核心方法 ===
    external fun init(context: Context)
    external fun getVelocity(): Int
    external fun setVelocity(velocity: Int)
    external fun initWithWaveDicPathJson(path: String)
    external fun openMidiFilePath(path: String)
    external fun openMidiFilePathUseLastTick(path: String)
    external fun setBpm(bpm: Int)
    external fun getBpm(): Int
    
    // === 移调相关 ===
    external fun setTranspose(semitones: Int)
    external fun getTranspose(): Int
    external fun setTransposeForTrack(trackIndex: Int, semitones: Int)
    external fun getTransposeForTrack(): Int
    
    // === 播放控制 ===
    external fun playDrum(isLoop: Boolean)
    external fun stopDrum()
    external fun pauseDrum()
    
    // === 伴奏控制 ===
    external fun loadAccompanimentMidi(path: String)
    external fun playAccompanimentDrum(loop: Boolean, loopIndex: Int, jumpPrelude: Boolean, hasPrelude: Boolean)
    external fun playAccompanimentDrum2(loop: Boolean, jumpPrelude: Boolean, startBeat: Int, beatsPerGroup: Int)
    external fun pauseAccompanimentDrum()
    external fun resumeAccompanimentDrum()
    external fun stopAccompanimentDrum()
    external fun pauseAccompanimentDrum2()
    external fun resumeAccompanimentDrum2()
    external fun stopAccompanimentDrum2()
    
    // === 音轨控制 ===
    external fun setTrackMute(trackIndex: Int, muted: Boolean)
    
    // === 音频处理 ===
    external fun getNormalWav(pathfile: String, outSampleRate: Double, outNumChannels: Int, outBitsPerSample: Int): ByteArray 
    /**
     * cloData and the returned value are plain Long numbers to Kotlin; the plugin passes them
     * between Dart and native code unchanged.
     */
    external fun cloConvertSampleRate(cloData: Long, sampleRate: Double): Long
    external fun namConvertCloData(inputFile: String, outputFile: String, namfile: String, cloData: Long, sizePtr: Long): Int
}
