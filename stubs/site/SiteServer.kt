/*
 * Stand-in for appsite.example and appicons.example, which cannot be reached here: an HTTPS server on
 * this machine's port 443 that serves the files below root by their paths, a folder by its index.json.
 * The hosts file beside it (jdk.net.hosts.file) points the sites' names here; prepare.sh makes the
 * keystore that holds its certificate and that the test JVM trusts.
 */
package site

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class SiteServer(root: File = File("stubs/site")) {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "standin".toCharArray()
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(KeyStore.getInstance(File("target/site.p12"), password), password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(keys.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).let { if (it.isDirectory) File(it, "index.json") else it }
            val body = if (file.isFile) file.readBytes() else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
