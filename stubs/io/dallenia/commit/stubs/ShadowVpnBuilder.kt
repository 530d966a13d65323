package io.dallenia.commit.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.nio.channels.SocketChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Stands in for the device's TUN interface under Robolectric: a shadow of VpnService.Builder.
 * The String overloads of addAddress, addRoute and addDnsServer (whose real bodies need
 * libcore) record what they were given; establish() hands back one end of an AF_UNIX socket
 * pair and keeps the other, [peer], for the caller playing the network side.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @field:RealObject
    private lateinit var real: VpnService.Builder

    /**
     * Records any string unchecked, while the real builder throws IllegalArgumentException on a
     * bad address or prefix.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder {
        addresses += "$address/$prefixLength"
        return real
    }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder {
        routes += "$address/$prefixLength"
        return real
    }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder {
        dns += address
        return real
    }

    /**
     * Never null here, unlike the real establish().
     */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val (serviceEnd, networkEnd) = UnixSocketPair.open()
        // Kept referenced: the service's end closes when its channel does.
        serviceChannel = serviceEnd
        peer = networkEnd
        return ParcelFileDescriptor(UnixSocketPair.fdOf(serviceEnd))
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()

        /** The network's end of the tunnel; closing it ends the service's reads. */
        @Volatile
        var peer: SocketChannel? = null
        private var serviceChannel: SocketChannel? = null

        fun clear() {
            addresses.clear()
            routes.clear()
            dns.clear()
            runCatching { peer?.close() }
            runCatching { serviceChannel?.close() }
            peer = null
            serviceChannel = null
        }
    }
}
