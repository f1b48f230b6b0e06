/*
 * Plays the Flutter engine's part for the two plugins in tests. Each FlutterHost reads a JSON
 * setup, seeds Robolectric shadows with the memory figures and media tags it names, starts a local
 * cover search server and attaches both plugins to one binding. call first refreshes the Bluetooth
 * state, then sends a MethodCall through the shared BinaryMessenger and idles the main looper
 * until a result arrives or ten seconds pass. detach detaches both plugins and stops the server.
 * The drum and picture shadows keep static state, which init clears so that each host starts
 * fresh.
 */
package host

import android.app.ActivityManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.evvinor.evvinor_stem_splitter.EvvinorStemSplitterPlugin
import com.example.hotone_developer_kit.HotoneDeveloperKitPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import stubs.robolectric.CoverSearchServer
import stubs.robolectric.ShadowDrumEngine
import stubs.robolectric.ShadowPictureMetadataRetriever
import java.io.File

/** One answer to a call, printed as "success value", "error CODE message", "notImplemented" or "no reply". */
class Answer(val kind: String, val value: Any? = null) {
    /**
     * A ByteArray is printed by its contents so that byte answers compare as text. The
     * notImplemented and "no reply" answers print only their kind.
     */
    override fun toString() = if (kind == "success" || kind == "error") "$kind ${if (value is ByteArray) value.contentToString() else value}" else kind
}

/**
 * Does the Flutter engine's part: sets up the host state that the host file gives, attaches both
 * plugins to one binding, delivers each call and waits for its answer.
 */
class FlutterHost(private val setup: JSONObject = JSONObject()) {
    /**
     * Robolectric's application, shared with the binding and exposed so tests can read the
     * activities that were started from it.
     */
    val app = RuntimeEnvironment.getApplication()
    /**
     * One messenger holds the handlers of every channel of both plugins.
     */
    private val binding = FlutterPlugin.FlutterPluginBinding(app, BinaryMessenger())
    private val plugins = listOf<FlutterPlugin>(EvvinorStemSplitterPlugin(), HotoneDeveloperKitPlugin())
    /**
     * Without coverSearch the catalogue is empty, so every search finds nothing. The server starts
     * as soon as it is constructed.
     */
    private val coverSearch = CoverSearchServer(setup.optJSONArray("coverSearch") ?: JSONArray())

    init {
        // A new host is a new app process: the engine library and the media files start afresh.
        ShadowDrumEngine.reset()
        ShadowPictureMetadataRetriever.reset()
        // The URL carries the port the server was given when it bound to port 0, so it is only
        // known once the server exists.
        System.setProperty("cover.search.url", coverSearch.searchUrl)
        setUpHost()
        // Attaching makes the engine record its init, so the reset above must come before this
        // line or the log would lose that entry.
        plugins.forEach { it.onAttachedToEngine(binding) }
    }

    fun call(channel: String, method: String, arguments: Any? = null): Answer {
        // The Bluetooth state is refreshed before every call, not just once at construction.
        handOverBluetooth()
        var answer: Answer? = null
        // Each callback only stores the answer. error keeps the code and message and drops the
        // details.
        binding.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = Answer("success", result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                answer = Answer("error", "$errorCode $errorMessage")
            }

            override fun notImplemented() {
                answer = Answer("notImplemented")
            }
        })
        // Answers posted through the main looper arrive only while it is idled.
        val deadline = System.currentTimeMillis() + 10_000
        // A handler that answers synchronously inside send sets the answer before the first idle,
        // so the loop is skipped. The short sleep gives background threads time to post their
        // answer.
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answer == null) Thread.sleep(10)
        }
        // "no reply" means no callback ran within the ten seconds.
        return answer ?: Answer("no reply")
    }

    fun detach() {
        // After this the plugins are expected to have removed their handlers, so the messenger
        // answers notImplemented on their channels.
        plugins.forEach { it.onDetachedFromEngine(binding) }
        coverSearch.stop()
    }

    private fun setUpHost() {
        setup.optJSONObject("memory")?.let {
            val memory = ActivityManager.MemoryInfo()
            // optLong reads a missing figure as 0.
            memory.totalMem = it.optLong("totalMem")
            memory.availMem = it.optLong("availMem")
            shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        }
        val media = setup.optJSONObject("media") ?: JSONObject()
        for (path in media.keys()) {
            val tags = media.getJSONObject(path)
            // Only the setup keys listed in TAGS become metadata. Each one is stored under its
            // Android key for that exact path string.
            for ((key, code) in TAGS) {
                if (tags.has(key)) ShadowMediaMetadataRetriever.addMetadata(path, code, tags.getString(key))
            }
            // The picture is a file path read here, so a missing picture file makes the host's
            // constructor throw.
            if (tags.has("picture")) ShadowPictureMetadataRetriever.addPicture(path, File(tags.getString("picture")).readBytes())
        }
    }

    /** The plugin closes the A2DP proxy after each call, so the adapter and proxy are handed over each time. */
    private fun handOverBluetooth() {
        // Without a bluetooth entry the adapter is left as it was.
        setup.optJSONObject("bluetooth")?.let {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            shadowOf(adapter).setEnabled(it.optBoolean("enabled"))
            // A new proxy is made on every call, holding each listed device as connected, in list
            // order.
            val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
            val devices = it.optJSONArray("a2dp") ?: JSONArray()
            for (i in 0 until devices.length()) {
                val entry = devices.getJSONObject(i)
                val device = adapter.getRemoteDevice(entry.getString("address"))
                // A missing name stays null, not an empty string.
                shadowOf(device).setName(entry.optString("name", null))
                shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
            }
            shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        }
    }

    private companion object {
        /**
         * Maps setup keys to MediaMetadataRetriever keys. The picture key is handled separately,
         * through the picture shadow.
         */
        val TAGS = mapOf(
            "title" to MediaMetadataRetriever.METADATA_KEY_TITLE,
            "artist" to MediaMetadataRetriever.METADATA_KEY_ARTIST,
            "albumArtist" to MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST,
            "album" to MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "duration" to MediaMetadataRetriever.METADATA_KEY_DURATION,
        )
    }
}
