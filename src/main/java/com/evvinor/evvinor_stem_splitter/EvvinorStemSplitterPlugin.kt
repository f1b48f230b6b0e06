/*
 * Serves three Flutter method channels from one Android plugin: system load and memory readings,
 * opening Bluetooth settings and finding the connected A2DP device, and reading audio tags or
 * fetching cover art online. onAttachedToEngine stores the application context and gives each
 * channel its own handler lambda, and onDetachedFromEngine clears those handlers and shuts down
 * the executor. Metadata and cover jobs run one at a time on a single background thread, and their
 * replies are posted back to the main looper. Most failures reply success(null) rather than an
 * error, so Dart callers read null as "not available".
 */
package com.evvinor.evvinor_stem_splitter

import android.app.ActivityManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors

class EvvinorStemSplitterPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    private var sysChannel: MethodChannel? = null
    private var btChannel: MethodChannel? = null
    private var metaChannel: MethodChannel? = null
    /**
     * Set in onAttachedToEngine; because it is lateinit, any use before attach throws.
     */
    private lateinit var context: Context
    /**
     * A single thread runs extract and searchCover jobs in order, so a slow network search delays
     * any extraction queued after it.
     */
    private val bgExecutor = Executors.newSingleThreadExecutor()
    /**
     * Replies from background jobs are posted through this handler so that every Result is
     * answered on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        sysChannel = MethodChannel(binding.binaryMessenger, "system_monitor").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getCpuUsage" -> {
                        try {
                            // The first field of /proc/loadavg is the one-minute load average,
                            // which is read through a shell process.
                            val proc = Runtime.getRuntime().exec(arrayOf("sh", "-c", "cat /proc/loadavg"))
                            val out = proc.inputStream.bufferedReader().readText().trim()
                            val loadAvg = out.split(Regex("\\s+")).firstOrNull()?.toDoubleOrNull()
                            if (loadAvg != null) {
                                // Map load avg (0..cores) to 0..100%
                                val cores = Runtime.getRuntime().availableProcessors()
                                // Example: a load of 2.0 on 8 cores gives 25, sent as "25%"; a
                                // load above the core count gives more than 100%.
                                val usage = loadAvg / cores * 100
                                result.success(String.format("%.0f%%", usage))
                            } else {
                                result.success(null)
                            }
                        } catch (e: Exception) {
                            // Any failure, such as the process being unable to read the file, is
                            // reported as null rather than as an error.
                            result.success(null)
                        }
                    }
                    "getMemInfo" -> {
                        try {
                            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                            if (am != null) {
                                val memInfo = ActivityManager.MemoryInfo()
                                am.getMemoryInfo(memInfo)
                                // Uses binary gigabytes; for example, 8 GiB total with 3 GiB
                                // available gives "5.0/8.0G".
                                val usedGb = (memInfo.totalMem - memInfo.availMem) / (1024.0 * 1024.0 * 1024.0)
                                val totalGb = memInfo.totalMem / (1024.0 * 1024.0 * 1024.0)
                                result.success(String.format("%.1f/%.1fG", usedGb, totalGb))
                            } else {
                                result.success(null)
                            }
                        } catch (e: Exception) {
                            result.success(null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }

        btChannel = MethodChannel(binding.binaryMessenger, "bluetooth_settings").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "openBluetoothSettings" -> {
                        try {
                            val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                            // NEW_TASK is needed because the activity is started from the
                            // application context, not from an Activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                            result.success(null)
                        } catch (e: Exception) {
                            result.error("BT_ERROR", e.message, null)
                        }
                    }
                    "getConnectedAudioDevice" -> {
                        // Replies asynchronously from a Bluetooth profile listener, not before
                        // this call returns.
                        getConnectedAudioDevice(result)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        metaChannel = MethodChannel(binding.binaryMessenger, "audio_metadata").also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "extract" -> {
                        // Missing arguments become empty strings; an empty path makes
                        // setDataSource fail, so the reply is null.
                        val filePath = call.argument<String>("filePath") ?: ""
                        val saveDir = call.argument<String>("saveDir") ?: ""
                        val coverFileName = call.argument<String>("coverFileName") ?: "cover.jpg"
                        bgExecutor.execute {
                            try {
                                val meta = extractAudioMetadata(filePath, saveDir, coverFileName)
                                mainHandler.post { result.success(meta) }
                            } catch (e: Exception) {
                                // An exception thrown by the job is also sent as null, so Dart
                                // sees no difference between "no data" and "failed".
                                mainHandler.post { result.success(null) }
                            }
                        }
                    }
                    "searchCover" -> {
                        val query = call.argument<String>("query") ?: ""
                        val saveDir = call.argument<String>("saveDir") ?: ""
                        val coverFileName = call.argument<String>("coverFileName") ?: "cover.jpg"
                        bgExecutor.execute {
                            try {
                                val coverMeta = searchOnlineCover(query, saveDir, coverFileName)
                                mainHandler.post { result.success(coverMeta) }
                            } catch (e: Exception) {
                                mainHandler.post { result.success(null) }
                            }
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * Any call routed to this handler gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }

    /**
     * Clearing the handlers stops further calls reaching this plugin after detach. The executor
     * finishes the jobs already queued, then its thread ends.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        sysChannel?.setMethodCallHandler(null)
        btChannel?.setMethodCallHandler(null)
        metaChannel?.setMethodCallHandler(null)
        sysChannel = null
        btChannel = null
        metaChannel = null
        bgExecutor.shutdown()
    }

    private fun getConnectedAudioDevice(result: MethodChannel.Result) {
        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null || !adapter.isEnabled) {
                result.success(null)
                return
            }

            // A Result may be answered only once, so this flag stops the listener from replying
            // again, for example when a connect is followed by a disconnect.
            var replied = false
            // The A2DP proxy arrives later through this listener, and the reply is sent from
            // there.
            adapter.getProfileProxy(context, object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(profile: Int, proxy: BluetoothProfile) {
                    if (replied) return
                    replied = true
                    try {
                        val devices = proxy.connectedDevices
                        if (devices.isNotEmpty()) {
                            // Only the first connected A2DP device is reported, even when several
                            // are connected.
                            val device = devices.first()
                            val map = hashMapOf<String, String>(
                                "name" to (device.name ?: "Unknown"),
                                "address" to device.address
                            )
                            // The proxy is closed in every branch before the reply is sent.
                            adapter.closeProfileProxy(profile, proxy)
                            result.success(map)
                        } else {
                            adapter.closeProfileProxy(profile, proxy)
                            result.success(null)
                        }
                    } catch (e: Exception) {
                        adapter.closeProfileProxy(profile, proxy)
                        result.success(null)
                    }
                }

                override fun onServiceDisconnected(profile: Int) {
                    if (replied) return
                    replied = true
                    result.success(null)
                }
            }, BluetoothProfile.A2DP)
        } catch (e: Exception) {
            result.success(null)
        }
    }

    private fun extractAudioMetadata(filePath: String, saveDir: String, coverFileName: String): Map<String, Any?>? {
        val retriever = MediaMetadataRetriever()
        try {
            // If the file cannot be opened, the retriever is released here and null is returned,
            // which the channel sends to Dart.
            retriever.setDataSource(filePath)
        } catch (e: Exception) {
            retriever.release()
            return null
        }

        val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
        // Falls back to the album artist when the track artist tag is missing.
        val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
        val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
        val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // The duration tag is a millisecond string; "215000" becomes 215.0 seconds, and a missing
        // or non-numeric value becomes null.
        val durationSeconds = durationStr?.toDoubleOrNull()?.div(1000.0)

        var hasCover = false
        val albumArt = retriever.embeddedPicture
        if (albumArt != null && albumArt.isNotEmpty()) {
            try {
                val rawBitmap = android.graphics.BitmapFactory.decodeByteArray(albumArt, 0, albumArt.size)
                if (rawBitmap != null) {
                    val maxDim = 200
                    var w = rawBitmap.width
                    var h = rawBitmap.height
                    // Scales the longer side down to 200 and keeps the aspect ratio; for example,
                    // 1000x500 gives a ratio of 0.2 and becomes 200x100, while smaller images keep
                    // their size.
                    if (w > maxDim || h > maxDim) {
                        val ratio = maxDim.toFloat() / maxOf(w, h)
                        w = (w * ratio).toInt()
                        h = (h * ratio).toInt()
                    }
                    // When the target size matches the source, createScaledBitmap can return the
                    // same bitmap, so the identity check below avoids recycling it twice.
                    val bmp = android.graphics.Bitmap.createScaledBitmap(rawBitmap, w, h, true)
                    FileOutputStream(File(saveDir, coverFileName)).use { out ->
                        bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out)
                    }
                    if (rawBitmap !== bmp) rawBitmap.recycle()
                    bmp.recycle()
                    // Set only after the JPEG is written; if decoding or writing fails, hasCover
                    // stays false but the tag fields are still returned.
                    hasCover = true
                }
            } catch (e: Exception) {}
        }

        retriever.release()

        return hashMapOf(
            "title" to title,
            "artist" to artist,
            "album" to album,
            "duration" to durationSeconds,
            "hasCover" to hasCover
        )
    }

    private fun searchOnlineCover(query: String, saveDir: String, coverFileName: String): Map<String, Any?>? {
        try {
            val encodedQuery = java.net.URLEncoder.encode(query, "UTF-8")
            // Fetch several results so one whose trackName exactly
            // matches the search query can be preferred
            val apiUrl = System.getProperty("cover.search.url", "https://itunes.apple.com/search") + "?term=$encodedQuery&entity=song&limit=5"

            val conn = (java.net.URL(apiUrl).openConnection() as java.net.HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
            }

            // Any status other than 200 ends the search with null.
            if (conn.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return null
            }

            val json = conn.inputStream.bufferedReader().readText()
            conn.disconnect()

            val root = org.json.JSONObject(json)
            // A missing or empty "results" array gives null.
            val results = root.optJSONArray("results") ?: return null
            if (results.length() == 0) return null

            // Prefer exact (case-insensitive) trackName match first; fall back to first result
            var artworkUrl: String? = null
            var artistNameFinal = ""
            var trackNameFinal = ""

            // The first entry that has artwork becomes the fallback, and an exact trackName match
            // replaces it and stops the loop. For example, with the query "Hello" and results
            // "Hello (Live)" then "Hello", the second is chosen. Entries without artworkUrl100 are
            // skipped even if their name matches.
            for (i in 0 until results.length()) {
                val track = results.getJSONObject(i)
                val url = track.optString("artworkUrl100", "")
                if (url.isEmpty()) continue
                val artistName = track.optString("artistName", "")
                val trackName = track.optString("trackName", "")
                if (artworkUrl == null) {
                    artworkUrl = url
                    artistNameFinal = artistName
                    trackNameFinal = trackName
                }
                if (trackName.equals(query, ignoreCase = true)) {
                    artworkUrl = url
                    artistNameFinal = artistName
                    trackNameFinal = trackName
                    break
                }
            }

            // Reached when no result carries an artwork URL.
            if (artworkUrl == null) return null

            // Request the 600x600 artwork instead of the 100x100 thumbnail
            val artworkUrl600 = artworkUrl.replace("100x100", "600x600")

            // If the URL does not contain "100x100", the replace leaves it unchanged and the
            // thumbnail URL is requested.
            val imgConn = (java.net.URL(artworkUrl600).openConnection() as java.net.HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 15000
            }

            if (imgConn.responseCode != java.net.HttpURLConnection.HTTP_OK) {
                imgConn.disconnect()
                return null
            }

            val outFile = File(saveDir, coverFileName)
            // The downloaded bytes are saved unchanged, without the resizing or re-encoding used
            // for embedded art, and overwrite any file of the same name.
            imgConn.inputStream.use { input ->
                FileOutputStream(outFile).use { output ->
                    input.copyTo(output, 4096)
                }
            }
            imgConn.disconnect()

            // Unlike extract, this map has no album or duration, and artist and title come from
            // the chosen search result, so either may be an empty string.
            return hashMapOf(
                "hasCover" to true,
                "artist" to artistNameFinal,
                "title" to trackNameFinal
            )
        } catch (e: Exception) {
            // Timeouts, malformed JSON and I/O errors all end up here and become null.
            return null
        }
    }
}
