/*
 * Supplies an OkHttp event listener factory; each listener reports the host and IP of every
 * completed connection to OkHttpDns.markGood, which feeds the remembered-IP ordering in later
 * lookups.
 */
package com.valrara.voiceassistant

import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Protocol

/**
 * Event listener factory that remembers the IP address of each successful connection.
 */
object OkHttpEvents {
    val factory: EventListener.Factory = object : EventListener.Factory {
        override fun create(call: Call): EventListener = object : EventListener() {
            override fun connectEnd(
                call: Call,
                inetSocketAddress: InetSocketAddress,
                proxy: Proxy,
                protocol: Protocol?
            ) {
                // The host comes from the request URL, and the IP comes from the socket that
                // actually connected. An unresolved address is skipped.
                inetSocketAddress.address?.hostAddress?.let { OkHttpDns.markGood(call.request().url.host, it) }
            }
        }
    }
}
