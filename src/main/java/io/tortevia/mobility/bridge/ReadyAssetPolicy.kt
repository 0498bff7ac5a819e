/*
 * Decides which WebView asset URLs may be served from the bundled /ready/ directory. It also
 * supplies a Content-Security-Policy that allows only same-origin scripts, styles, images and
 * fonts, and blocks network connections, frames, plugins and form posts.
 */
package io.tortevia.mobility.bridge

import java.net.URI

object ReadyAssetPolicy {
    private val allowed = setOf(
        "index.html",
        "ready.js",
        "ready.css",
        "reference-inline.css",
        "assets/js/i18n.js",
        "assets/css/styles.css",
        "assets/css/fonts.css",
        "assets/images/logo-mark.svg",
        "assets/images/logo-wordmark.svg",
        "assets/images/logo-full.svg",
        "assets/images/logo-lockup.svg",
        "assets/icons/sprite.svg"
    )
    /**
     * Must match the whole path, so "assets/fonts/manrope-latin-ext-600-normal.woff2" passes while
     * a 900 weight or an italic file does not.
     */
    private val fontPattern = "assets/fonts/manrope-latin(-ext)?-(400|500|600|700|800)-normal\\.woff2".toRegex()
    const val CSP = "default-src 'none'; script-src 'self'; style-src 'self'; " +
        "img-src 'self'; font-src 'self'; connect-src 'none'; frame-src 'none'; " +
        "object-src 'none'; base-uri 'none'; form-action 'none'"

    /**
     * Accepts only allow-listed files under /ready/ on the app-assets origin.
     * Returns the path relative to /ready/, or null when the URL is rejected.
     */
    fun path(url: String): String? = runCatching {
        // A malformed URL makes the constructor throw, and runCatching turns that into null.
        val parsed = URI(url)
        val rawPath = parsed.rawPath
        // Any explicit port, user info or query string rejects the URL, while a fragment is not
        // checked.
        if (parsed.scheme != "https" ||
            parsed.host != "appassets.androidplatform.net" ||
            parsed.port != -1 || parsed.rawUserInfo != null ||
            parsed.rawQuery != null ||
            !rawPath.startsWith("/ready/")
        ) return null
        val relative = rawPath.removePrefix("/ready/")
        relative.takeIf { value -> value in allowed || fontPattern.matches(value) }
    }.getOrNull()
}
