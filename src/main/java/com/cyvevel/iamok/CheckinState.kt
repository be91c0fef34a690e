package com.cyvevel.iamok

/** Check-in loading state. */
enum class CheckinState {
    /**
     * Ordinals follow declaration order, so append any new state after Error.
     */
    Idle,
    Loading,
    Success,
    Error
}
