/*
 * Pairs a possibly null token with the header name used to send it.
 */
package com.evleno

data class TokenOption (val token :String?, val headerName :String)
