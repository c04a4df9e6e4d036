/*
 * Resolves hostnames for OkHttp by merging a DNS-over-HTTPS answer, a time-limited system lookup,
 * a per-process cache and a persisted last-good IP into one ordered address list. lookup serves
 * fresh cache hits directly; otherwise it queries DoH, falls back to system DNS only when DoH
 * yields nothing, then orders the results. markGood stores a working IP in SharedPreferences and
 * evicts the cache entry so the next lookup reorders around it. init must run first; until it
 * does, remembered IPs are neither read nor written.
 */
package com.valrara.voiceassistant

import android.content.Context
import android.content.SharedPreferences

import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object OkHttpDns : Dns {

    private const val PREFS = "voice"
    // 默认 DoH 端点（"voice" 设置 doh_url 可改）；用 IP 直连，请求本身无需 DNS 解析。
    private const val DOH_URL = "https://223.5.5.5/resolve"
    // 进程内热点缓存：避免同一域名靠 DoH/系统 DNS 反复慢解析。
    private const val MEM_TTL_MS = 10 * 60 * 1000L
    // 上次连接成功的 IP 记忆有效期：一周（过期后不再使用）。
    private const val GOOD_TTL_MS = 7 * 24 * 60 * 60 * 1000L

    /**
     * source records which resolver produced the list; it is written here but not read in this
     * file.
     */
    private data class Entry(val addresses: List<InetAddress>, val at: Long, val source: String)
    private val mem = ConcurrentHashMap<String, Entry>()
    // 系统 DNS 解析放在 daemon 线程池里执行，调用方只等待有限时间。
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "voice-dns").apply { isDaemon = true } }
    private const val SYSTEM_TIMEOUT_MS = 2500L

    @Volatile private var prefs: SharedPreferences? = null
    fun init(context: Context) {
        if (prefs == null) prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    private val dohClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).callTimeout(3, TimeUnit.SECONDS)
            .build()
    }

    override fun lookup(hostname: String): List<InetAddress> {
        val now = System.currentTimeMillis()
        // Entries older than ten minutes are not returned here but stay in the map so their
        // addresses can still serve as a fallback further down.
        mem[hostname]?.let { if (now - it.at < MEM_TTL_MS) return it.addresses }
        val remembered = goodIp(hostname)
        val doh = dohLookup(hostname)
        val sys = if (doh.isEmpty()) systemLookup(hostname) else emptyList()
        val dohSet = doh.map { it.hostAddress }.toSet()
        val preferRemembered = remembered != null && (dohSet.isEmpty() || remembered.hostAddress in dohSet)
        // Keyed by address text, so duplicates collapse and each address keeps the position of its
        // first insertion.
        val ordered = LinkedHashMap<String, InetAddress>()
        if (preferRemembered && remembered != null) ordered[remembered.hostAddress] = remembered
        for (a in doh) ordered[a.hostAddress] = a          // DoH 优先
        for (a in sys) ordered[a.hostAddress] = a
        // Cached addresses are appended even if stale, so a host stays reachable when both DoH and
        // system DNS fail.
        mem[hostname]?.addresses?.forEach { ordered[it.hostAddress] = it }   // 旧缓存兜底
        if (remembered != null && !preferRemembered) ordered[remembered.hostAddress] = remembered
        // Reached only when every source, including the stale cache and the remembered IP, is
        // empty.
        if (ordered.isEmpty()) throw UnknownHostException("无法解析 $hostname")
        val addrs = ordered.values.toList()
        val source = when { doh.isNotEmpty() -> "DoH"; sys.isNotEmpty() -> "系统DNS"; else -> "旧缓存" }
        mem[hostname] = Entry(addrs, now, source)
        AppState.log("DNS $hostname → ${addrs.joinToString { it.hostAddress }}（$source ${System.currentTimeMillis() - now}ms）")
        return addrs
    }

    /** 记住某域名下可用的 IP（在连接成功时调用）。 */
    fun markGood(hostname: String, ip: String) {
        val p = prefs ?: return
        val addr = toAddress(ip) ?: return
        // The same IP only gets its timestamp refreshed, and the cache is left alone because the
        // order would not change.
        if (p.getString(goodKey(hostname), "") == ip) {
            p.edit().putLong(goodAtKey(hostname), System.currentTimeMillis()).apply()
            return
        }
        p.edit().putString(goodKey(hostname), ip).putLong(goodAtKey(hostname), System.currentTimeMillis()).apply()
        mem.remove(hostname) // 让后续 lookup 重新排序
        AppState.log("DNS 记住可用地址 $hostname → ${addr.hostAddress}")
    }

    private fun goodIp(hostname: String): InetAddress? {
        val p = prefs ?: return null
        val ip = p.getString(goodKey(hostname), "") ?: return null
        if (ip.isBlank()) return null
        // A missing timestamp defaults to 0, so the IP counts as expired.
        if (System.currentTimeMillis() - p.getLong(goodAtKey(hostname), 0L) > GOOD_TTL_MS) return null
        return toAddress(ip)
    }

    private fun goodKey(h: String) = "dns_good_ip_$h"
    private fun goodAtKey(h: String) = "dns_good_at_$h"

    private fun dohLookup(hostname: String): List<InetAddress> = try {
        val url = "${prefs?.getString("doh_url", null)?.ifBlank { null } ?: DOH_URL}?name=$hostname&type=A"
        val req = Request.Builder().url(url).header("accept", "application/dns-json").get().build()
        dohClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) emptyList() else {
                // Only the Answer array is read; a missing array, a bad body or a non-2xx status
                // yields an empty list.
                val answer = JSONObject(resp.body?.string().orEmpty()).optJSONArray("Answer") ?: return@use emptyList<InetAddress>()
                (0 until answer.length()).mapNotNull { i ->
                    val a = answer.optJSONObject(i) ?: return@mapNotNull null
                    if (a.optInt("type") == 1) toAddress(a.optString("data")) else null  // type 1 = A
                }
            }
        }
    } catch (_: Exception) {
        emptyList()
    }

    /** 系统 DNS 解析，限时等待，超时返回空列表；有 IPv4 时只返回 IPv4。 */
    private fun systemLookup(hostname: String): List<InetAddress> = try {
        // If get times out, the lookup task keeps running on its daemon thread, but the caller
        // stops waiting after 2.5 seconds.
        val addrs = pool.submit<List<InetAddress>> { Dns.SYSTEM.lookup(hostname) }
            .get(SYSTEM_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // IPv4 addresses are kept when present; otherwise the full list, including IPv6, is
        // returned.
        addrs.filterIsInstance<Inet4Address>().ifEmpty { addrs }
    } catch (_: TimeoutException) {
        emptyList()   // 系统 DNS 超时，放弃它，靠旧缓存/记住的地址
    } catch (_: Exception) {
        emptyList()
    }

    private fun toAddress(raw: String): InetAddress? {
        val s = raw.trim()
        // Only dotted-digit text passes, so hostnames and IPv6 text return null; anything that
        // getByName rejects or that is not IPv4 also becomes null.
        if (!s.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) return null
        return try { (InetAddress.getByName(s) as? Inet4Address) } catch (_: Exception) { null }
    }
}
