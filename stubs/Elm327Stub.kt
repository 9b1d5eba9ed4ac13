package stubs

import com.obtevan.myandroidauto.obd.SimulatedAdapter
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

/**
 * Stand-in for a Wi-Fi ELM327 OBD adapter (a device): a TCP server on 127.0.0.1 whose every
 * connection talks to its own [SimulatedAdapter], the app's software ELM327, byte for byte.
 * The app reaches it with the OBD target "tcp:127.0.0.1:[port]".
 */
class Elm327Stub : AutoCloseable {
    private val server = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "elm327") {
            while (!server.isClosed) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                val pipe = SimulatedAdapter().open()
                thread(isDaemon = true) { try { socket.getInputStream().copyTo(pipe.output) } catch (_: Exception) {}; pipe.closer.close() }
                thread(isDaemon = true) { try { pipe.input.copyTo(socket.getOutputStream()) } catch (_: Exception) {}; socket.close() }
            }
        }
    }

    override fun close() = server.close()
}
