package io.dallenia.commit

import io.dallenia.commit.client.UpstreamConnection
import io.dallenia.commit.client.UpstreamEvents
import io.dallenia.commit.client.UpstreamFactory
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.SocketChannel
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Relays TCP through java.nio SocketChannels, every socket protect()ed so its
 * traffic takes the underlying network rather than looping back into the TUN.
 *
 * One daemon thread owns the Selector and every socket behind it. Callers
 * never touch a channel: they post tasks (register / send / shutdown / close)
 * onto a queue and wake the selector, so all channel state has a single owner
 * and no locking.
 */
class SocketUpstreams(private val protect: (Socket) -> Boolean) : UpstreamFactory, AutoCloseable {
    private val selector = Selector.open()
    private val tasks = ConcurrentLinkedQueue<() -> Unit>()
    @Volatile
    private var running = true
    private val thread = Thread(::loop, "commit-upstreams").apply {
        isDaemon = true
        start()
    }

    override fun connect(destination: InetSocketAddress, events: UpstreamEvents): UpstreamConnection {
        // Non-blocking: the handshake completes on the selector thread via
        // finishConnect().
        val channel = SocketChannel.open()
        channel.configureBlocking(false)
        // Protect must run before connect so the handshake itself bypasses the TUN.
        if (!protect(channel.socket())) {
            channel.close()
            throw IOException("could not protect the socket")
        }
        val connection = Connection(channel, events)
        val connectedNow = try {
            channel.connect(destination)
        } catch (e: IOException) {
            channel.close()
            throw e
        }
        // Registration is posted because only the selector thread may touch the selector;
        // OP_CONNECT fires once the handshake ends, but never for a channel that connected at once.
        post {
            channel.register(selector, SelectionKey.OP_CONNECT, connection)
            if (connectedNow) connection.onConnectable()
        }
        return connection
    }

    override fun close() {
        // The loop sees the flag after wakeup() returns it from select() and then closes every
        // connection.
        running = false
        selector.wakeup()
    }

    private fun post(task: () -> Unit) {
        tasks.add(task)
        // Wake select() so the task runs now rather than at the next I/O event.
        selector.wakeup()
    }

    private fun loop() {
        while (running) {
            try {
                selector.select()
            } catch (e: IOException) {
                // A failing selector ends the loop without running the cleanup below.
                return
            }
            var task = tasks.poll()
            while (task != null) {
                // A throwing task is dropped so it cannot stop the selector thread.
                runCatching { task() }
                task = tasks.poll()
            }
            val keys = selector.selectedKeys().iterator()
            while (keys.hasNext()) {
                val key = keys.next()
                // Selected keys must be removed by hand, or they are reported again on the next
                // select.
                keys.remove()
                val connection = key.attachment() as? Connection ?: continue
                if (!key.isValid) continue
                if (key.isConnectable) connection.onConnectable()
                // Each step may call finish(), which cancels the key, so validity is checked again
                // before the next.
                if (key.isValid && key.isReadable) connection.onReadable()
                if (key.isValid && key.isWritable) connection.onWritable()
            }
        }
        for (key in selector.keys()) {
            (key.attachment() as? Connection)?.finish()
        }
        runCatching { selector.close() }
    }

    /**
     * Channel state is touched on the selector thread only; [send],
     * [shutdownOutput] and [close] post their work there.
     */
    private inner class Connection(
        val channel: SocketChannel,
        val events: UpstreamEvents,
    ) : UpstreamConnection {
        private val outbound = ArrayDeque<ByteBuffer>()

        @Volatile
        var shutdownRequested = false

        @Volatile
        var connected = false

        @Volatile
        var closed = false

        override fun send(data: ByteArray) {
            if (data.isEmpty()) return
            post {
                // Data sent after close is dropped.
                if (closed) return@post
                outbound.addLast(ByteBuffer.wrap(data))
                // Before connect, queued data waits; onConnectable adds OP_WRITE once connected.
                if (connected) interest(SelectionKey.OP_READ or SelectionKey.OP_WRITE)
            }
        }

        override fun shutdownOutput() {
            post {
                shutdownRequested = true
                // With data still queued, onWritable shuts output down after the last buffer is
                // written.
                if (connected && outbound.isEmpty()) {
                    runCatching { channel.socket().shutdownOutput() }
                }
            }
        }

        override fun close() {
            post { finish() }
        }

        fun interest(ops: Int) {
            val key = channel.keyFor(selector)
            if (key != null && key.isValid) key.interestOps(ops)
        }

        fun finish() {
            // Idempotent: close(), errors and loop shutdown may all reach here.
            if (closed) return
            closed = true
            channel.keyFor(selector)?.cancel()
            runCatching { channel.close() }
        }

        fun onConnectable() {
            val ok = try {
                channel.finishConnect()
            } catch (e: IOException) {
                false
            }
            if (!ok) {
                finish()
                // The channel is closed before the caller is told, so no further events follow a
                // failure.
                events.onFailed()
                return
            }
            connected = true
            interest(if (outbound.isNotEmpty()) SelectionKey.OP_READ or SelectionKey.OP_WRITE else SelectionKey.OP_READ)
            // shutdownOutput() may have been posted while we were still
            // connecting; honour it now that the handshake is done.
            if (shutdownRequested && outbound.isEmpty()) {
                runCatching { channel.socket().shutdownOutput() }
            }
        }

        fun onReadable() {
            // At most 16384 bytes per readable event; a busy socket is read again on the next
            // select.
            val buffer = ByteBuffer.allocate(16384)
            val read = try {
                channel.read(buffer)
            } catch (e: IOException) {
                -1
            }
            // A read of -1 is end of stream; an I/O error is treated the same, reported as closed
            // rather than failed.
            if (read < 0) {
                finish()
                events.onClosed()
                return
            }
            if (read > 0) {
                // Copies only the bytes read, so the caller never sees the buffer's unused tail.
                events.onData(buffer.array().copyOf(read))
            }
        }

        fun onWritable() {
            try {
                while (outbound.isNotEmpty()) {
                    val pending = outbound.first()
                    channel.write(pending)
                    if (pending.hasRemaining()) return // socket buffer full; wait until writable again
                    // A buffer is removed only once fully written, so a partial write resumes
                    // where it stopped.
                    outbound.removeFirst()
                }
            } catch (e: IOException) {
                finish()
                events.onFailed()
                return
            }
            // Queue empty: drop OP_WRITE so the selector does not spin on a writable socket.
            interest(SelectionKey.OP_READ)
            if (shutdownRequested) {
                runCatching { channel.socket().shutdownOutput() }
            }
        }
    }
}
