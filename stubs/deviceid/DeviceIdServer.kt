// Stand-in for the app's device-id server (the maker's backend, which can't be had): a plain HTTP
// server on this machine, at the address R.string.device_id_upload_url names, that takes the ids
// DeviceIdUploader posts and keeps them, with the API key each came with.
package deviceid

import android.content.Context
import com.sun.net.httpserver.HttpServer
import gba.game.emulator.metaverse.R
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

class DeviceIdServer private constructor(private val server: HttpServer) {

    /** Each posted device id with the X-Api-Key it came with (null without one), in arrival order. */
    val received = CopyOnWriteArrayList<Pair<String, String?>>()

    fun stop() = server.stop(0)

    companion object {
        fun start(context: Context): DeviceIdServer {
            val url = URL(context.getString(R.string.device_id_upload_url))
            val http = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
            val standIn = DeviceIdServer(http)
            http.createContext(url.path) { exchange ->
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                standIn.received += body.getString("device_id") to exchange.requestHeaders.getFirst("X-Api-Key")
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            http.start()
            return standIn
        }
    }
}
