package host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: reads the host file that -Dhost names, delivers each of its calls in order to the
 * real plugins and prints one line a call with its answer.
 */
@RunWith(RobolectricTestRunner::class)
class FlutterHostExample {
    @Test
    fun run() {
        val setup = JSONObject(File(System.getProperty("host")).readText())
        val host = FlutterHost(setup)
        val calls = setup.optJSONArray("calls") ?: JSONArray()
        for (i in 0 until calls.length()) {
            val call = calls.getJSONObject(i)
            val name = call.getString("channel") + "." + call.getString("method")
            val answer = host.call(call.getString("channel"), call.getString("method"), decode(call.opt("arguments")))
            val started = shadowOf(host.app).nextStartedActivity?.let { "; started $it" } ?: ""
            println("$name -> $answer$started")
        }
        host.detach()
    }

    /** As Flutter's standard codec decodes them: objects are Maps, null is null. */
    private fun decode(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { decode(value.get(it)) }
        else -> value
    }
}
