package com.lorrotor.hopshell.desktop

/** Removes `provider`'s key from the keychain; false if the delete returned false or
 * errored. Mirrors [storeKey]'s contract. */
internal fun deleteKey(keychain: Keychain, provider: ApiProvider): Boolean =
    runCatching { keychain.delete(Reviewer.keyAccount(provider)) }.getOrDefault(false)
