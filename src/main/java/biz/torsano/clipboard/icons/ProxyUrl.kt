package biz.torsano.clipboard.icons

/**
 * Utility functions for proxy host strings.
 */

fun normalizeHost(raw: String): String = stripScheme(raw)

/**
 * Only the first matching prefix is removed, and matching is case-sensitive. Whitespace is trimmed
 * before and after the prefixes.
 */
private fun stripScheme(host: String): String {
    return host
        .trim()
        .removePrefix("http://")
        .removePrefix("https://")
        .removePrefix("socks4://")
        .removePrefix("socks5://")
        .trim()
}

/**
 * OkHttp opens SOCKS connections through the JDK, which asks the JVM default authenticator for the
 * proxy's credentials; proxyAuthenticator answers only HTTP proxies. Answers only SOCKS requests
 * for the proxy host.
 */
fun installSocksAuthenticator(host: String, username: String, password: String) {
    java.net.Authenticator.setDefault(object : java.net.Authenticator() {
        override fun getPasswordAuthentication(): java.net.PasswordAuthentication? =
            if (requestingProtocol?.startsWith("SOCKS") == true && requestingHost.equals(host, ignoreCase = true)) {
                java.net.PasswordAuthentication(username, password.toCharArray())
            } else {
                null
            }
    })
}
