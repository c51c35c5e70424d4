/*
 * Screens endpoint strings: non-blank, containing a dot, with no spaces or "REPLACE".
 */
package com.galriria.vpn.data

internal fun String.isValidEndpoint(): Boolean =
    isNotBlank() && !contains("REPLACE") && !contains(' ') && contains('.')
