/*
 * Link states of a live session; snapshot reports STOPPED when no session exists.
 */
package io.tortevia.mobility.bridge

enum class LiveConnection { CONNECTING, STREAMING, RETRY_WAIT, STOPPED }
