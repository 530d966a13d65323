package io.dallenia.commit.stubs

import android.net.VpnService
import java.net.DatagramSocket
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVpnService

/**
 * Part of the TUN stand-in: Robolectric's VpnService shadow, with protect(DatagramSocket)
 * answering true as its protect(Socket) does.
 */
@Implements(VpnService::class)
class ShadowProtectingVpnService : ShadowVpnService() {
    /**
     * Always true and binds nothing, unlike VpnService.protect.
     */
    @Implementation
    protected fun protect(socket: DatagramSocket): Boolean = true
}
