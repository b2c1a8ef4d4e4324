package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay

/** Clears the host's starting flag after a fixed delay of 15 seconds. */
internal suspend fun clearStartingAfterDelay(starting: SnapshotStateMap<String, Boolean>, host: Host) {
    // Cancelling during this delay skips the removal; removing an already-absent key does nothing.
    delay(15_000L)
    starting.remove(host.id)
}
