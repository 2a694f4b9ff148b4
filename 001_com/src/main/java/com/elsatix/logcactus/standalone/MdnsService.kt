package com.elsatix.logcactus.standalone

/**
 * An mDNS/DNS-SD service record. For an Android wireless-debugging
 * endpoint, [hostPort] is the `host:port` to connect/pair to.
 */
data class MdnsService(
    val name: String,
    val hostPort: String,
    val pairing: Boolean,
)
