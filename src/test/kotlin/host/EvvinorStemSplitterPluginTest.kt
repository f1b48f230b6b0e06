/*
 * Runs the system_monitor, bluetooth_settings and audio_metadata channels through a FlutterHost.
 * Each test first builds the host from a JSON setup that fixes memory figures, Bluetooth devices,
 * media tags or a cover search catalogue, and then makes its calls. Most assertions compare the
 * text of the returned Answer, such as "success value" or "notImplemented". Every host made by
 * start is detached after the test, which also stops its cover search server. Files the plugin
 * writes go to the temporary folder passed as saveDir.
 */
package host

import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EvvinorStemSplitterPluginTest {
    @get:Rule
    val dir = TemporaryFolder()
    /**
     * One test can make several hosts (the Bluetooth test makes four), so all of them are kept
     * here for detach to release.
     */
    private val hosts = mutableListOf<FlutterHost>()

    /**
     * The default "{}" gives a host with no memory, Bluetooth, media or cover catalogue set up.
     */
    private fun start(setup: String = "{}") = FlutterHost(JSONObject(setup)).also { hosts.add(it) }

    @After
    fun detach() = hosts.forEach { it.detach() }

    @Test
    fun cpuUsageIsAWholePercentage() {
        val answer = start().call("system_monitor", "getCpuUsage")
        // The value must be digits followed by a percent sign, such as "37%". The whole answer is
        // the failure message, so a wrong reply shows as it came.
        assertTrue(answer.toString(), Regex("\\d+%").matches(answer.value as String))
    }

    @Test
    fun memInfoGivesUsedAndTotalGiB() {
        // 8589934592 bytes is 8 GiB in total and 4294967296 is 4 GiB free, so the used amount is 8
        // − 4 = 4.0 and the expected text is "4.0/8.0G".
        val host = start("""{"memory": {"totalMem": 8589934592, "availMem": 4294967296}}""")
        assertEquals("success 4.0/8.0G", host.call("system_monitor", "getMemInfo").toString())
    }

    @Test
    fun unknownSystemMethodIsNotImplemented() {
        // A method the channel doesn't handle answers notImplemented, not an error.
        assertEquals("notImplemented", start().call("system_monitor", "getGpuUsage").toString())
    }

    @Test
    fun openBluetoothSettingsStartsTheSettingsInNewTask() {
        val host = start()
        assertEquals("success null", host.call("bluetooth_settings", "openBluetoothSettings").toString())
        val intent = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, intent.action)
        // Masking with the flag checks only NEW_TASK, so other flags may also be set on the
        // intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun connectedAudioDeviceIsTheFirstConnectedA2dpDevice() {
        // A fresh host is built for each case because the Bluetooth state comes from the setup.
        fun device(bluetooth: String) = start("""{"bluetooth": $bluetooth}""").call("bluetooth_settings", "getConnectedAudioDevice")
        val buds = """{"name": "Buds", "address": "00:11:22:33:44:55"}"""
        // With the adapter disabled the answer is null, even though a device is listed as
        // connected.
        assertEquals("success null", device("""{"enabled": false, "a2dp": [$buds]}""").toString())
        // Both devices are connected, and the first one listed (Buds) is expected.
        assertEquals(
            mapOf("name" to "Buds", "address" to "00:11:22:33:44:55"),
            device("""{"enabled": true, "a2dp": [$buds, {"name": "Car", "address": "66:77:88:99:AA:BB"}]}""").value,
        )
        // A device with no name in the setup is given a null name, and the expected answer names
        // it "Unknown".
        assertEquals(
            mapOf("name" to "Unknown", "address" to "66:77:88:99:AA:BB"),
            device("""{"enabled": true, "a2dp": [{"address": "66:77:88:99:AA:BB"}]}""").value,
        )
        assertEquals("success null", device("""{"enabled": true, "a2dp": []}""").toString())
    }

    @Test
    fun extractReadsTagsAndWritesAScaledCover() {
        val host = start(
            """{"media": {"examples/song.mp3": {"title": "Song", "albumArtist": "Band", "duration": "215000",
                "picture": "examples/cover.png"}}}""",
        )
        val args = mapOf("filePath" to "examples/song.mp3", "saveDir" to dir.root.path, "coverFileName" to "c.jpg")
        val meta = host.call("audio_metadata", "extract", args).value as Map<*, *>
        // The 215000 ms duration is expected as 215.0 seconds. The artist is expected to be "Band"
        // although only albumArtist is set.
        assertEquals(listOf("Song", "Band", 215.0, true), listOf(meta["title"], meta["artist"], meta["duration"], meta["hasCover"]))
        val cover = dir.root.resolve("c.jpg").readBytes()
        val bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.size)
        // A JPEG file starts with the bytes FF D8.
        assertEquals(listOf(200, 100, 0xFF.toByte(), 0xD8.toByte()), listOf(bitmap.width, bitmap.height, cover[0], cover[1]))
    }

    @Test
    fun extractOnAnUnreadablePathAnswersNull() {
        // This path is not a readable file, so the retriever's setDataSource throws, yet the
        // expected answer is success with null.
        val args = mapOf("filePath" to "examples/missing.mp3", "saveDir" to dir.root.path)
        assertEquals("success null", start().call("audio_metadata", "extract", args).toString())
    }

    @Test
    fun searchCoverPrefersTheExactTrackName() {
        // Both entries contain the words "blue" and "sky", so the server returns both.
        val host = start(
            """{"coverSearch": [{"trackName": "Blue Sky Remix", "artistName": "A", "color": "#c04030"},
                {"trackName": "BLUE SKY", "artistName": "B", "color": "#3060c0"}]}""",
        )
        val args = mapOf("query" to "blue sky", "saveDir" to dir.root.path, "coverFileName" to "found.jpg")
        // The second entry is expected because its trackName equals the query ignoring case, while
        // the first only contains it.
        assertEquals(
            mapOf("hasCover" to true, "artist" to "B", "title" to "BLUE SKY"),
            host.call("audio_metadata", "searchCover", args).value,
        )
        val cover = BitmapFactory.decodeFile(dir.root.resolve("found.jpg").path)
        // The server draws art at whatever size the URL path asks for, so 600 by 600 is the size
        // the plugin requested.
        assertEquals(listOf(600, 600), listOf(cover.width, cover.height))
        // No catalogue entry holds both "grey" and "rain", so the search finds nothing and answers
        // null.
        assertEquals("success null", host.call("audio_metadata", "searchCover", args + ("query" to "grey rain")).toString())
    }

    @Test
    fun detachedPluginsAreNotReached() {
        val host = start()
        host.detach()
        // After detach, the test expects every channel, including the hotone one, to have no
        // handler, so any method name answers notImplemented.
        for (channel in listOf("system_monitor", "bluetooth_settings", "audio_metadata", "hotone_developer_kit")) {
            assertEquals("notImplemented", host.call(channel, "getBpm").toString())
        }
    }
}
