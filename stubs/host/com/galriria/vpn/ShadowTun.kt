/*
 * Stand-in for the TUN device, which Robolectric lacks (its VpnService.Builder.establish() gives
 * null): establish() hands out the read end of a pipe. Used by the tests and the start alike.
 */
package com.galriria.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class ShadowTun {
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }
}
