// Stand-in (test scope) for every remote host the app calls: the market and fund data hosts (MarketHosts) and the
// app's own services (ServiceHosts), served by okhttp's MockWebServer on 127.0.0.1. No URL in the app changes: the
// JVM's proxy settings send https (CONNECT tunnel, then TLS with a certificate minted per requested host by a local CA)
// and plain http here, and a trust store holding that CA lets the app's clients accept it.
package com.example.fundtracker.stubs

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.SNIHostName
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedKeyManager

object StandIns {
    private const val RUNNING = "fundtracker.standins"
    private const val PASSWORD = "changeit"

    /**
     * Starts the stand-ins once per JVM and points the JVM's proxy and trust store settings at them. Call it before the
     * app builds its HTTP clients (the trust store is read when a client is built). Robolectric loads this class once
     * per sandbox: the System property marks the servers as running for every class loader, so later calls leave the
     * running servers, their ports and the settings as they are.
     */
    @JvmStatic
    fun start() = synchronized(System.getProperties()) {
        if (System.getProperty(RUNNING) != null) return
        val data = StandInData.load()
        val market = MarketHosts(data)
        val services = ServiceHosts(data)
        val dir = File(System.getProperty("standin.dir", "target/standin")).apply { mkdirs() }
        val ca = loadOrCreateCa(File(dir, "ca.pem"))
        // The server's TLS comes from a private Conscrypt provider: once Robolectric has put Conscrypt first, the JDK's
        // own TLS can no longer serve in this JVM.
        val tls = SSLContext.getInstance("TLS", org.conscrypt.Conscrypt.newProvider()).apply { init(arrayOf(PerHostKeyManager(ca)), null, null) }
        val https = MockWebServer().apply {
            useHttps(tls.socketFactory, tunnelProxy = true)
            protocolNegotiationEnabled = false
            dispatcher = HostDispatcher(market, services, tunnel = true)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val http = MockWebServer().apply {
            dispatcher = HostDispatcher(market, services, tunnel = false)
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
        val trustStore = File(dir, "truststore.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-in-ca", ca.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        mapOf(
            "https.proxyHost" to "127.0.0.1", "https.proxyPort" to https.port.toString(),
            "http.proxyHost" to "127.0.0.1", "http.proxyPort" to http.port.toString(),
            "javax.net.ssl.trustStore" to trustStore.absolutePath, "javax.net.ssl.trustStorePassword" to PASSWORD,
            "javax.net.ssl.trustStoreType" to "PKCS12", RUNNING to "${https.port},${http.port}",
        ).forEach { (key, value) -> System.setProperty(key, value) }
    }

    /** The CA is kept on disk and reused, so every sandbox and every later run trusts the same certificate. */
    private fun loadOrCreateCa(file: File): HeldCertificate {
        if (file.isFile) return HeldCertificate.decode(file.readText())
        val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Fund tracker stand-in CA")
            .duration(3650L, TimeUnit.DAYS).build()
        file.writeText(ca.certificatePem() + ca.privateKeyPkcs8Pem())
        return ca
    }
}

/** One request as the hosts see it: the query values stay raw (fs filters keep their '+'), [param] decodes them. */
internal class StandInCall(val method: String, val host: String, val path: String, private val query: Map<String, String>, val body: String) {
    fun raw(name: String) = query[name].orEmpty()
    fun param(name: String): String = URLDecoder.decode(raw(name), "UTF-8")
}

/** Routes by Host header and path; CONNECT on the tunnel gets 200, after which the connection turns to TLS. */
private class HostDispatcher(private val market: MarketHosts, private val services: ServiceHosts, private val tunnel: Boolean) : Dispatcher() {
    // Asked before each request while a tunnel is set up: without UPGRADE_TO_SSL_AT_END the tunnel never turns to TLS.
    override fun peek(): MockResponse = if (tunnel) MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END) else super.peek()

    override fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        // Through a proxy a plain http target is absolute ("GET http://host/path?q"), so read the request line.
        val target = request.requestLine.split(' ')[1].let { if (it.startsWith("/")) it else "/" + it.substringAfter("://").substringAfter('/', "") }
        val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val host = (request.getHeader("Host") ?: request.getHeader(":authority")).orEmpty().substringBefore(':').lowercase()
        val call = StandInCall(request.method.orEmpty(), host, target.substringBefore('?'), query, request.body.readUtf8())
        return market.answer(call)?.let { body ->
            val type = if (body.startsWith("{")) "application/json" else "application/javascript"
            MockResponse().setHeader("Content-Type", "$type; charset=utf-8").setBody(body)
        } ?: services.answer(call) ?: MockResponse().setResponseCode(404)
    }
}

/** Server key manager that mints (once) a CA-signed certificate for the host name the client sent in SNI. */
private class PerHostKeyManager(private val ca: HeldCertificate) : X509ExtendedKeyManager() {
    private val certs = ConcurrentHashMap<String, HeldCertificate>()

    private fun cert(host: String) = certs.computeIfAbsent(host) {
        HeldCertificate.Builder().signedBy(ca).commonName(it).addSubjectAlternativeName(it).build()
    }

    // HeldCertificate keys are ECDSA P-256. The JDK's session lists the SNI names; Conscrypt's throws there and names
    // the host through getRequestedServerName().
    private fun alias(keyType: String?, session: SSLSession?): String? = if (keyType != "EC") null else session?.let {
        runCatching { (it as ExtendedSSLSession).requestedServerNames.filterIsInstance<SNIHostName>().firstOrNull()?.asciiName }.getOrNull()
            ?: runCatching { it.javaClass.getMethod("getRequestedServerName").apply { isAccessible = true }.invoke(it) as String? }.getOrNull()
    } ?: "localhost"

    override fun chooseServerAlias(keyType: String?, issuers: Array<out Principal>?, socket: Socket?) =
        alias(keyType, (socket as? SSLSocket)?.handshakeSession)

    override fun chooseEngineServerAlias(keyType: String?, issuers: Array<out Principal>?, engine: SSLEngine?) =
        alias(keyType, engine?.handshakeSession)

    override fun getCertificateChain(alias: String): Array<X509Certificate> = arrayOf(cert(alias).certificate, ca.certificate)
    override fun getPrivateKey(alias: String): PrivateKey = cert(alias).keyPair.private
    override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?) = arrayOf("localhost")
    override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null
    override fun chooseClientAlias(keyType: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?): String? = null
}
