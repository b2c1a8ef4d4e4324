/*
 * Suspending wrapper that passes the pairing page's generation, QR, problem, omitted, resolved and
 * busy states unchanged to invalidatePairPage.
 */
package com.lorrotor.hopshell.desktop

import androidx.compose.runtime.MutableState

import com.google.zxing.common.BitMatrix

internal suspend fun pairPageInvalidate(
    generation: MutableState<Int>,
    qr: MutableState<BitMatrix?>,
    problem: MutableState<String?>,
    omitted: MutableState<List<String>>,
    resolved: MutableState<Map<String, Pairing.PairHost>>,
    busy: MutableState<Boolean>,
) {
    invalidatePairPage(generation, qr, problem, omitted, resolved, busy)
}
