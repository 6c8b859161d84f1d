package com.oblafen.ring.data.ble.command

/**
 * Command participating in the sport lease model.
 */
interface SportLeaseBoundCommand {
    /** Sport lease action type */
    val sportLeaseAction: SportLeaseAction

    /** Session identifier for lease correlation */
    val sportLeaseSessionId: String?
}
