/*
 * Carries the non-2xx HTTP status that api rejects, with message HTTP_<code>.
 */
package io.tortevia.mobility.bridge

class ApiFailure(val code: Int) : Exception("HTTP_$code")
