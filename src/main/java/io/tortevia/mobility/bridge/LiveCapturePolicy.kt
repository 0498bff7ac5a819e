/*
 * Gates live capture on view state and consent. Consent can only be granted while PARKED, and
 * losing it clears startedParked, so begin must be called again while parked.
 */
package io.tortevia.mobility.bridge

class LiveCapturePolicy {
    var viewState = "UNKNOWN"
        private set
    var consent = false
        private set
    var startedParked = false
        private set
    val parked get() = viewState == "PARKED"
    val canDisplayLive get() = consent && viewState in setOf("PARKED", "MOVING")
    val captureAllowed get() = consent && startedParked
    fun update(state: String, allowed: Boolean) {
        viewState = if (state in setOf("PARKED", "MOVING", "UNKNOWN")) state else "UNKNOWN"
        // For example, MOVING with allowed=true stays false without prior consent, but consent
        // granted while parked survives a later MOVING.
        consent = allowed && (consent || parked)
        if (!consent) startedParked = false
    }
    fun begin(): Boolean {
        if (!parked || !consent) return false
        startedParked = true
        return true
    }
    fun hide() { viewState = "UNKNOWN" }
    fun stop() { startedParked = false }
}
