/*
 * An IP destination with its prefix length, compared by value.
 */
package com.cyvofen

import java.net.InetAddress

data class VpnRoute(val address: InetAddress, val prefixLength: Int)
