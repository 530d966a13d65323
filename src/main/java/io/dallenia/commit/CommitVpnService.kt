package io.dallenia.commit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import io.dallenia.commit.client.DnsMessage
import io.dallenia.commit.client.HostDecision
import io.dallenia.commit.client.Packets
import io.dallenia.commit.client.TcpRelay
import io.dallenia.commit.client.TunnelWriter
import io.dallenia.commit.client.UdpDatagram
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Instant
import java.util.concurrent.Executors

/**
 * The system VPN.
 *
 * It captures all IPv4 traffic of the device. Committed destinations are
 * **refused**; everything else is forwarded to the real network and back.
 */
class CommitVpnService : VpnService() {

    private var tunnel: ParcelFileDescriptor? = null
    private var upstreams: SocketUpstreams? = null
    private val dnsForwarders = Executors.newFixedThreadPool(4)
    private var udp: UdpForwarder? = null
    private var launches: AppLaunchMonitor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start command while the tunnel is up returns early, so the reader thread, relay
        // and monitors are created at most once per tunnel.
        if (tunnel != null) return START_STICKY

        // A VPN must declare that it is running. Without this the OS kills it.
        startForeground(NOTIFICATION_ID, notification())

        val builder =
            Builder()
                .setSession("Vowius")
                .setMtu(1500)
                // The tunnel's own address.
                .addAddress(TUN_ADDRESS, 32)
                .addDnsServer(RESOLVER_ADDRESS)
                // Everything on IPv4.
                .addRoute("0.0.0.0", 0)
                .setBlocking(true)
        // addDisallowedApplication throws when the package name is not found; runCatching keeps
        // that from aborting the tunnel setup.
        builder.runCatching {
            // Our own traffic must never loop into the tunnel.
            addDisallowedApplication(packageName)
        }

        tunnel = builder.establish()
        val fd = tunnel ?: run {
            // Null only when consent is missing; surface that, don't crash.
            Log.w(TAG, "VPN consent missing; stopping")
            stopSelf()
            return START_NOT_STICKY
        }

        // Record the always-on and lockdown state while we run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AndroidHost.rememberAlwaysOn(this, isAlwaysOn, isLockdownEnabled)
        }

        val output = FileOutputStream(fd.fileDescriptor)
        // The reader thread, the DNS pool and the relays all write to the same stream, so each
        // packet is written under one lock and is never interleaved with another; a failed write
        // is dropped, not thrown.
        val write = TunnelWriter { packet ->
            synchronized(output) { runCatching { output.write(packet) } }
        }

        // Forward allowed traffic through sockets this VPN does not capture.
        val net = SocketUpstreams { protect(it) }
        upstreams = net

        relay =
            TcpRelay(
                rules = { RulesHolder.currentRules() },
                tunnel = write,
                upstreams = net,
                onBlock = { RulesHolder.recordTcpBlock(it) },
                remote = { RulesHolder.decideRemote(it) },
            )
        udp = UdpForwarder(protect = { protect(it) }, tunnel = write)
        RulesHolder.startedAt = Instant.now()

        // Read packets off the tunnel on a dedicated thread, filter, repeat.
        val reader = Thread({ readLoop(fd, write) }, "commit-vpn")
        reader.start()
        this.reader = reader

        launches =
            AppLaunchMonitor(
                context = this,
                rules = { RulesHolder.currentRules() },
                onBlocked = { _, decision -> RulesHolder.recordAppBlock(decision) },
            )
                .also {
                    it.start()
                    AppLaunchMonitor.active = true
                }

        return START_STICKY
    }

    private var reader: Thread? = null
    private var relay: TcpRelay? = null

    override fun onDestroy() {
        reader?.interrupt()
        AppLaunchMonitor.active = false
        launches?.stop()
        relay?.closeAll()
        upstreams?.close()
        udp?.close()
        tunnel?.close()
        tunnel = null
        RulesHolder.startedAt = null
        dnsForwarders.shutdownNow()
        super.onDestroy()
    }

    override fun onRevoke() {
        stopSelf()
        super.onRevoke()
    }

    private fun readLoop(fd: ParcelFileDescriptor, write: TunnelWriter) {
        val input = FileInputStream(fd.fileDescriptor)
        // 32767 bytes is well above the 1500-byte MTU, so one read holds a whole packet. The
        // buffer is reused, hence the copy of the first n bytes below.
        val buffer = ByteArray(32767)
        while (!Thread.currentThread().isInterrupted) {
            val n =
                try {
                    input.read(buffer)
                } catch (_: IOException) {
                    // An IOException, as when onDestroy closes the tunnel, ends the loop;
                    // interrupting the thread alone does not unblock a read in progress.
                    break
                }
            // A zero or negative count carries no packet; the loop reads again instead of
            // stopping.
            if (n <= 0) continue
            val packet = buffer.copyOf(n)

            // Protocols other than TCP (6) and UDP (17) match no branch and are dropped.
            when (protocolOf(packet)) {
                6 -> relay?.handle(packet)

                17 -> {
                    val datagram = Packets.parseUdp(packet) ?: continue
                    if (datagram.destinationPort == 53) {
                        // DNS queries are answered or forwarded here.
                        handleDns(datagram, write)
                    } else {
                        runCatching { udp?.handle(datagram) }
                    }
                }
            }
        }
    }

    /** IPv4 or IPv6 protocol, or 0 if the packet is neither. */
    private fun protocolOf(packet: ByteArray): Int =
        when ((packet[0].toInt() ushr 4) and 0x0F) {
            4 -> packet[9].toInt() and 0xFF
            6 -> packet[6].toInt() and 0xFF
            else -> 0
        }

    private fun handleDns(datagram: UdpDatagram, write: TunnelWriter) {
        val query = DnsMessage.question(datagram.payload)

        // Names of DNS-over-HTTPS endpoints are answered with NXDOMAIN.
        if (query != null && DnsMessage.isDohEndpoint(query.name)) {
            DnsMessage.nxdomainResponse(datagram.payload)?.let {
                write.write(Packets.buildUdpReply(datagram, it))
            }
            return
        }

        // A query that cannot be parsed is treated as pass and forwarded unchanged.
        val local = query?.let { RulesHolder.decideDns(it) } ?: HostDecision.Pass
        val decision =
            if (query != null && local.kind == HostDecision.Kind.PASS)
                RulesHolder.decideRemoteDns(query)
            else local

        if (!decision.isBlocked) {
            // Forward off the reader: blocking socket I/O must not
            // stall the packet loop.
            dnsForwarders.execute {
                val response = forwardDns(datagram.payload) ?: return@execute
                write.write(Packets.buildUdpReply(datagram, response))
            }
        } else {
            // A blocked name gets NXDOMAIN; when no reply can be built from the payload, nothing
            // is sent back.
            DnsMessage.nxdomainResponse(datagram.payload)?.let {
                write.write(Packets.buildUdpReply(datagram, it))
            }
        }
    }

    /**
     * Ask the upstream resolvers, over a socket exempted from our VPN so
     * the query is not fed back into our own tunnel. Each upstream is tried
     * in turn.
     */
    private fun forwardDns(query: ByteArray): ByteArray? {
        for (upstream in upstreamResolvers()) {
            // Each upstream gets a fresh socket that is closed after the try. A socket that
            // protect() refuses is skipped without sending.
            DatagramSocket().use { socket ->
                if (protect(socket)) {
                    // Four seconds per upstream: with both fallback resolvers silent, one query
                    // can hold a pool thread for about eight seconds.
                    socket.soTimeout = 4_000
                    try {
                        socket.send(DatagramPacket(query, query.size, upstream, 53))
                        val reply = ByteArray(4096)
                        val packet = DatagramPacket(reply, reply.size)
                        socket.receive(packet)
                        // The reply is trimmed to the received length; an answer longer than 4096
                        // bytes is cut off at that size.
                        return reply.copyOf(packet.length)
                    } catch (e: IOException) {
                        // Try the next upstream rather than failing the query.
                    }
                }
            }
        }
        return null
    }

    private fun upstreamResolvers(): List<InetAddress> {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.getLinkProperties(cm.activeNetwork)
        // Prefer the network's own resolvers. Never target ourselves.
        val found =
            active?.dnsServers
                ?.filter { !it.isLoopbackAddress && it.hostAddress != RESOLVER_ADDRESS }
                .orEmpty()
        // Used when there is no active network, no link properties, or no resolver left after
        // filtering.
        return found.ifEmpty {
            listOf(InetAddress.getByName("1.1.1.1"), InetAddress.getByName("8.8.8.8"))
        }
    }

    private fun notification(): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Protection", NotificationManager.IMPORTANCE_LOW),
        )
        return Notification.Builder(this, CHANNEL)
            .setContentTitle("Vowius is protecting this phone")
            .setContentText("Connections and apps you committed to block are refused.")
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        /** The tunnel's address. */
        const val TUN_ADDRESS = "10.7.0.2"
        /**
         * The address handed to apps as their DNS server; queries to port 53 are answered in the
         * read loop.
         */
        const val RESOLVER_ADDRESS = "10.7.0.1"
        private const val CHANNEL = "protection"
        private const val NOTIFICATION_ID = 1
        private const val TAG = "CommitVpn"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CommitVpnService::class.java))
        }
    }
}
