/*
 * Holds whether a report succeeded, plus a diagRequested flag that is false unless passed.
 */
package com.cyvevel.iamok

data class ReportOutcome(
    val success: Boolean,
    val diagRequested: Boolean = false
)
