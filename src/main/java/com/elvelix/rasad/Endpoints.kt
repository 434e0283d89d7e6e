package com.elvelix.rasad

import java.net.URI
import java.net.URL

/**
 * Where an outside host is reached: the JVM system property `rasad.endpoint.<host>` may point it at
 * another base URL (e.g. `-Drasad.endpoint.apiv2.nobitex.ir=http://127.0.0.1:18081`). A device sets
 * no such property, so there every call goes to the real host over TLS exactly as written.
 */
object Endpoints {
    private fun override(host: String): String? = System.getProperty("rasad.endpoint.$host")?.trim()?.trimEnd('/')?.ifEmpty { null }

    /** The base URL (scheme, host, port) to use in place of [url]'s own. */
    fun base(url: String): String = override(URL(url).host) ?: url

    /** Host, port and whether TLS is used for a socket to [host]:[port]. */
    fun socket(host: String, port: Int): Triple<String, Int, Boolean> = override(host)?.let {
        val uri = URI(it)
        val tls = uri.scheme in setOf("https", "wss")
        Triple(uri.host, if (uri.port >= 0) uri.port else if (tls) 443 else 80, tls)
    } ?: Triple(host, port, true)
}
