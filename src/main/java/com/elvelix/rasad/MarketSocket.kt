package com.elvelix.rasad

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The app's WebSocket client (RFC 6455, TLS on a device): text messages only, no extensions.
 * Protocol pings are answered here; application pings ("{}", "2") reach the caller as text.
 * close() may come first or from another thread: it closes the socket, which ends a pending read.
 */
class MarketSocket : Closeable {
    @Volatile private var closed = false
    @Volatile private var socket: Socket? = null
    @Volatile private var input: InputStream? = null
    @Volatile private var output: OutputStream? = null
    private var label = "WebSocket"
    private val writeLock = Any()
    private val random = SecureRandom()

    fun connect(host: String, path: String, label: String = "WebSocket", port: Int = 443) {
        this.label = label
        val (target, targetPort, tls) = Endpoints.socket(host, port)
        val raw = Socket()
        synchronized(this) { if (closed) throw IOException("$label: اتصال بسته شد"); socket = raw }
        raw.connect(InetSocketAddress(target, targetPort), 15_000)
        raw.soTimeout = 15_000
        val stream = if (tls) {
            val secure = (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(raw, target, targetPort, true) as SSLSocket
            secure.startHandshake()
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(target, secure.session)) {
                throw SSLPeerUnverifiedException("$label: گواهی سرور با نام $target یکی نیست")
            }
            secure
        } else raw
        val input = stream.getInputStream()
        val output = stream.getOutputStream()
        val key = Base64.getEncoder().encodeToString(ByteArray(16).also(random::nextBytes))
        val authority = if (targetPort == (if (tls) 443 else 80)) target else "$target:$targetPort"
        output.write(("GET $path HTTP/1.1\r\nHost: $authority\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
            "Sec-WebSocket-Key: $key\r\nSec-WebSocket-Version: 13\r\nUser-Agent: Rasad\r\n\r\n").toByteArray(Charsets.US_ASCII))
        output.flush()
        // The reply header is read byte by byte, so no frame byte after it is consumed here.
        val header = ByteArrayOutputStream()
        var tail = 0
        while (tail != 0x0D0A0D0A) {
            val b = input.read()
            if (b < 0) throw EOFException("$label: اتصال پیش از پاسخ بسته شد")
            if (header.size() > 16_384) throw IOException("$label: سرآیند پاسخ بیش از اندازه است")
            header.write(b); tail = tail shl 8 or b
        }
        val lines = header.toString("ISO-8859-1").split("\r\n")
        val status = lines.first().split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("$label: پاسخ HTTP معتبر نیست")
        if (status != 101) throw IOException(FeedErrors.http(status, label))
        val fields = lines.drop(1).filter { ':' in it }.associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.US_ASCII)))
        if (!fields["upgrade"].equals("websocket", true) || fields["sec-websocket-accept"] != accept || fields.containsKey("sec-websocket-extensions")) {
            throw IOException("$label: پاسخ ارتقای WebSocket معتبر نیست")
        }
        // Longer than the slowest server ping accepted (Engine.IO up to 30 s).
        raw.soTimeout = 45_000
        synchronized(this) { if (closed) throw IOException("$label: اتصال بسته شد"); this.input = input; this.output = output }
    }

    /** Blocks until one whole text message arrives; fragments are joined before UTF-8 decoding. */
    fun readText(): String {
        val input = input ?: throw IOException("$label: اتصال برقرار نیست")
        val message = ByteArrayOutputStream()
        var continuing = false
        while (true) {
            val head = readFully(input, 2)
            val fin = head[0].toInt() and 0x80 != 0
            val opcode = head[0].toInt() and 0x0F
            if (head[0].toInt() and 0x70 != 0 || head[1].toInt() and 0x80 != 0) throw IOException("$label: قاب WebSocket معتبر نیست")
            var length = (head[1].toInt() and 0x7F).toLong()
            if (length == 126L) length = readFully(input, 2).fold(0L) { a, b -> a shl 8 or (b.toLong() and 0xFF) }
            else if (length == 127L) length = readFully(input, 8).fold(0L) { a, b -> a shl 8 or (b.toLong() and 0xFF) }
            if (opcode >= 8) {
                if (!fin || length > 125) throw IOException("$label: قاب کنترلی WebSocket معتبر نیست")
                val payload = readFully(input, length.toInt())
                when (opcode) {
                    0x9 -> send(0xA, payload)
                    0xA -> {}
                    0x8 -> {
                        try { send(0x8, payload.copyOf(minOf(2, payload.size))) } catch (_: IOException) {}
                        throw EOFException("$label: سرور اتصال را بست")
                    }
                    else -> throw IOException("$label: قاب کنترلی WebSocket معتبر نیست")
                }
                continue
            }
            if (opcode != (if (continuing) 0x0 else 0x1)) throw IOException("$label: فقط پیام متنی WebSocket پذیرفته می‌شود")
            if (length < 0 || message.size() + length > MAX_MESSAGE) throw IOException("$label: پیام WebSocket بیش از اندازه است")
            message.write(readFully(input, length.toInt()))
            if (fin) return message.toString("UTF-8")
            continuing = true
        }
    }

    fun sendText(text: String) = send(0x1, text.toByteArray(Charsets.UTF_8))

    private fun send(opcode: Int, payload: ByteArray) {
        val output = output ?: throw IOException("$label: اتصال برقرار نیست")
        val mask = ByteArray(4).also(random::nextBytes)
        val frame = ByteArrayOutputStream(payload.size + 14)
        frame.write(0x80 or opcode)
        when {
            payload.size < 126 -> frame.write(0x80 or payload.size)
            payload.size <= 0xFFFF -> { frame.write(0x80 or 126); frame.write(payload.size shr 8); frame.write(payload.size and 0xFF) }
            else -> { frame.write(0x80 or 127); for (shift in 56 downTo 0 step 8) frame.write((payload.size.toLong() shr shift).toInt() and 0xFF) }
        }
        frame.write(mask)
        for (i in payload.indices) frame.write(payload[i].toInt() xor mask[i % 4].toInt())
        synchronized(writeLock) {
            if (closed) throw IOException("$label: اتصال بسته شد")
            output.write(frame.toByteArray()); output.flush()
        }
    }

    private fun readFully(input: InputStream, count: Int): ByteArray {
        val bytes = ByteArray(count)
        var offset = 0
        while (offset < count) {
            val n = input.read(bytes, offset, count - offset)
            if (n < 0) throw EOFException("$label: اتصال قطع شد")
            offset += n
        }
        return bytes
    }

    /** Idempotent and safe from any thread; writes nothing, so it never blocks on the network. */
    override fun close() {
        val open = synchronized(this) { closed = true; socket }
        try { open?.close() } catch (_: IOException) {}
    }

    private companion object {
        const val MAX_MESSAGE = 2L * 1024 * 1024
    }
}
