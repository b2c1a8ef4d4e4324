/*
 * The possible outcomes of a restore, each variant carrying its own data.
 */
package com.lorrotor.hopshell.desktop

sealed interface Restore {
    data object Waiting : Restore
    data class TwoMacs(val macs: List<ProMac>) : Restore
    data class Collected(val status: ProStatus) : Restore
    data class Error(val message: String) : Restore
}
