package io.dallenia.commit.client

import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * The stack: turns the app's TCP segments into answering packets and real upstream
 * connections, one per flow.
 *
 * The relay classifies the first bytes of each connection — the SNI on a TLS hello — and
 * cuts blocked names, DoH endpoints, and bypass-resolver addresses with a connection reset.
 * Everything else is forwarded verbatim.
 *
 * Data from upstream is re-chunked to [mss] before it goes back to the app.
 */
class TcpRelay(
    private val rules: () -> RuleSet,
    private val tunnel: TunnelWriter,
    private val upstreams: UpstreamFactory,
    private val onBlock: (HostDecision) -> Unit,
    private val initialSequence: () -> Long = { (System.nanoTime() ushr 8) and 0xFFFFFFFFL },
    /** Largest payload per segment sent to the app; also advertised in the SYN-ACK. */
    private val mss: Int = 1400,
    /** Second opinion for names the local rules pass. */
    private val remote: (String) -> HostDecision = { HostDecision.Pass },
) {
    // Addresses are held as lists because a ByteArray key would hash and compare by identity, so
    // two packets of one flow would never find the same entry.
    private data class FlowKey(
        val source: List<Byte>,
        val sourcePort: Int,
        val destination: List<Byte>,
        val destinationPort: Int,
    )

    private enum class State { SYN_RECEIVED, ESTABLISHED, FIN_WAIT, CLOSED }

    private inner class Flow(val key: FlowKey, template: TcpSegment) {
        var upstream: UpstreamConnection? = null
        var upstreamClosed = false

        val ipVersion = template.ipVersion

        /** Application side — where the answering packets go. */
        val appAddress = template.source
        val appPort = template.sourcePort

        /** Remote side — where the upstream connection goes. */
        val remoteAddress = template.destination
        val remotePort = template.destinationPort

        var state = State.SYN_RECEIVED

        /** Our sequence number toward the app. */
        var ourSequence: Long = initialSequence() and 0xFFFFFFFFL

        /**
         * The app's SYN takes one sequence number, so the first data byte we expect is its initial
         * sequence plus one, wrapped to 32 bits.
         */
        var ourAcknowledgement: Long =
            (template.sequence + 1) and 0xFFFFFFFFL

        /** What the app's stack last advertised. */
        var appWindow: Int = template.window

        /** Bytes of a partial ClientHello awaiting more segments. */
        var pending: ByteArray = ByteArray(0)
        /**
         * Only port 443 is inspected for a TLS hello; every other port counts as classified from
         * the start and is forwarded without holding bytes.
         */
        var classified = template.destinationPort != 443

        fun send(flags: Int, payload: ByteArray = ByteArray(0), mssOption: Int? = null) {
            tunnel.write(
                Tcp.build(
                    TcpSegment(
                        ipVersion = ipVersion,
                        source = remoteAddress,
                        destination = appAddress,
                        sourcePort = remotePort,
                        destinationPort = appPort,
                        sequence = ourSequence,
                        acknowledgement = ourAcknowledgement,
                        flags = flags,
                        window = 65535,
                        payload = payload,
                    ),
                    mssOption,
                ),
            )
        }
    }

    private val flows = HashMap<FlowKey, Flow>()

    /** Number of live flows. */
    val activeFlows: Int get() = synchronized(flows) { flows.size }

    fun handle(packet: ByteArray) {
        val segment = Tcp.parse(packet) ?: return
        val key = FlowKey(
            segment.source.toList(), segment.sourcePort,
            segment.destination.toList(), segment.destinationPort,
        )
        // Flow state is also changed from upstream callbacks, which take the same lock, so every
        // read and write of flows and Flow fields happens under it.
        synchronized(flows) {
            val flow = flows[key]
            when {
                // Only a bare SYN may create a flow; any other segment for an unknown flow gets a
                // reset, but a reset is never answered with a reset.
                flow == null && segment.syn && !segment.ack -> {
                    if (bypassesResolver(segment)) reset(segment) else open(key, segment)
                }
                flow == null -> if (!segment.rst) reset(segment)
                segment.rst -> drop(flow)
                else -> advance(flow, segment)
            }
        }
    }

    /** DoT, plain DNS over TCP and known DoH resolvers are refused. */
    private fun bypassesResolver(syn: TcpSegment): Boolean {
        if (syn.destinationPort == 853 || syn.destinationPort == 53) return true
        return syn.destinationPort == 443 && DnsMessage.isDohResolver(syn.destination)
    }

    private fun open(key: FlowKey, syn: TcpSegment) {
        val flow = Flow(key, syn)
        flows[key] = flow
        // The MSS option goes on the segment whose options the peer reads — the SYN-ACK.
        flow.send(TcpSegment.SYN or TcpSegment.ACK, mssOption = mss)
        // The SYN-ACK takes one sequence number, so data toward the app starts one past the
        // initial sequence.
        flow.ourSequence = (flow.ourSequence + 1) and 0xFFFFFFFFL
    }

    private fun advance(flow: Flow, segment: TcpSegment) {
        flow.appWindow = segment.window
        if (flow.state == State.SYN_RECEIVED && segment.ack) {
            flow.state = State.ESTABLISHED
        }
        // A flow closed by a block or a failure can still receive segments from the app's buffers;
        // they are ignored.
        if (flow.state == State.CLOSED) return

        if (segment.payload.isNotEmpty()) {
            // Out-of-order data is not buffered; re-acknowledge what we expect instead.
            if (segment.sequence != flow.ourAcknowledgement) {
                flow.send(TcpSegment.ACK)
                return
            }
            flow.ourAcknowledgement =
                (flow.ourAcknowledgement + segment.payload.size) and 0xFFFFFFFFL

            deliver(flow, segment.payload)
            // Classification may have reset and removed the flow; acknowledging after that would
            // send an ACK for a connection the app was told is gone.
            if (flow.state == State.CLOSED) return
            flow.send(TcpSegment.ACK)
        }

        if (segment.fin) {
            // The app's FIN takes one sequence number even when it rides on a data segment, which
            // is why data is counted first.
            flow.ourAcknowledgement = (flow.ourAcknowledgement + 1) and 0xFFFFFFFFL
            flow.send(TcpSegment.ACK)
            when (flow.state) {
                State.ESTABLISHED, State.SYN_RECEIVED -> {
                    flow.state = State.FIN_WAIT
                    val upstream = flow.upstream
                    // With no upstream yet, or one that has already closed, there is no half-close
                    // to pass on, so the flow ends at once.
                    if (upstream == null || flow.upstreamClosed) finish(flow) else upstream.shutdownOutput()
                }
                // FIN_WAIT is reached either by the app's FIN or, via upstreamClosed, after both
                // sides closed; a second app FIN here ends the flow.
                State.FIN_WAIT -> finish(flow)
                State.CLOSED -> {}
            }
        }
    }

    /**
     * Hold bytes until the host is known, then either cut or forward — and forward everything
     * held so far.
     */
    private fun deliver(flow: Flow, data: ByteArray) {
        if (flow.classified) {
            forward(flow, data)
            return
        }
        flow.pending += data
        // Tls.serverName gives a name, null for bytes that are not a TLS hello, or Incomplete when
        // more bytes are needed.
        when (val found = Tls.serverName(flow.pending)) {
            is String -> {
                classified(flow, found)
            }
            null -> classified(flow, null)   // not TLS at all
            Tls.Incomplete -> {
                // Wait for more, but a ClientHello that never finishes must not hold forever.
                if (flow.pending.size > 16_384) classified(flow, null)
            }
        }
    }

    /** Blocked names and DoH endpoints get a reset; anything else is forwarded with the held bytes. */
    private fun classified(flow: Flow, name: String?) {
        flow.classified = true
        if (name != null) {
            val decision = rules().decide(name).let {
                // The remote check is consulted only when the local rules pass, so a local block
                // never costs a remote lookup.
                if (it.kind == HostDecision.Kind.PASS) remote(name) else it
            }
            // A DoH endpoint is cut even when no rule blocks it, but only blocked names are
            // reported through onBlock.
            if (decision.isBlocked || DnsMessage.isDohEndpoint(name)) {
                if (decision.isBlocked) onBlock(decision)
                flow.send(TcpSegment.RST or TcpSegment.ACK)
                flow.state = State.CLOSED
                flows.remove(flow.key)
                return
            }
        }
        val held = flow.pending
        flow.pending = ByteArray(0)
        forward(flow, held)
    }

    private fun forward(flow: Flow, data: ByteArray) {
        // The upstream connection is opened lazily on the first forwarded bytes, so a flow that is
        // blocked never dials out.
        val connection = flow.upstream ?: connect(flow) ?: return
        if (data.isNotEmpty()) connection.send(data)
    }

    private fun connect(flow: Flow): UpstreamConnection? {
        val target = InetSocketAddress(
            InetAddress.getByAddress(flow.remoteAddress), flow.remotePort,
        )
        return try {
            upstreams.connect(
                target,
                object : UpstreamEvents {
                    override fun onData(data: ByteArray) = fromUpstream(flow, data)
                    override fun onClosed() = upstreamClosed(flow)
                    override fun onFailed() = upstreamFailed(flow)
                },
            ).also { flow.upstream = it }
        } catch (_: Exception) {
            upstreamFailed(flow)
            null
        }
    }

    private fun fromUpstream(flow: Flow, data: ByteArray): Unit = synchronized(flows) {
        if (flow.state == State.CLOSED) return
        var offset = 0
        while (offset < data.size) {
            // With mss 1400, a 3,000-byte read goes out as segments of 1400, 1400 and 200 bytes,
            // each advancing our sequence.
            val end = minOf(offset + mss, data.size)
            val chunk = data.copyOfRange(offset, end)
            flow.send(TcpSegment.ACK or TcpSegment.PSH, chunk)
            flow.ourSequence = (flow.ourSequence + chunk.size) and 0xFFFFFFFFL
            offset = end
        }
    }

    private fun upstreamClosed(flow: Flow): Unit = synchronized(flows) {
        // The flag stops a second close callback from sending another FIN and advancing the
        // sequence twice.
        if (flow.state == State.CLOSED || flow.upstreamClosed) return
        flow.upstreamClosed = true
        // Pass the upstream's close on to the app; the flow ends once both sides have closed.
        flow.send(TcpSegment.FIN or TcpSegment.ACK)
        flow.ourSequence = (flow.ourSequence + 1) and 0xFFFFFFFFL
        // If the app already sent its FIN, both directions are now closed and the flow ends.
        if (flow.state == State.FIN_WAIT) finish(flow)
    }

    private fun upstreamFailed(flow: Flow): Unit = synchronized(flows) {
        if (flow.state == State.CLOSED) return
        flow.send(TcpSegment.RST or TcpSegment.ACK)
        drop(flow)
    }

    private fun finish(flow: Flow) {
        flow.state = State.CLOSED
        flow.upstream?.close()
        flows.remove(flow.key)
    }

    private fun drop(flow: Flow) {
        flow.state = State.CLOSED
        flow.upstream?.close()
        flows.remove(flow.key)
    }

    /** Teardown: drops every flow and closes its upstream connection. */
    fun closeAll() = synchronized(flows) {
        flows.values.toList().forEach(::drop)
    }

    private fun reset(segment: TcpSegment) {
        // The reset acknowledges everything the offending segment occupied: e.g. a bare SYN with
        // sequence 1000 is answered with acknowledgement 1001.
        val acknowledgement =
            (segment.sequence + segment.payload.size + (if (segment.syn) 1 else 0) +
                (if (segment.fin) 1 else 0)) and 0xFFFFFFFFL
        tunnel.write(
            Tcp.build(
                TcpSegment(
                    ipVersion = segment.ipVersion,
                    source = segment.destination,
                    destination = segment.source,
                    sourcePort = segment.destinationPort,
                    destinationPort = segment.sourcePort,
                    sequence = if (segment.ack) segment.acknowledgement else 0,
                    acknowledgement = acknowledgement,
                    flags = TcpSegment.RST or TcpSegment.ACK,
                    window = 0,
                    payload = ByteArray(0),
                ),
            ),
        )
    }
}
