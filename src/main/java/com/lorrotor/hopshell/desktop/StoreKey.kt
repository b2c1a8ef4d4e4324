package com.lorrotor.hopshell.desktop

/** Stores `key` for `provider` in the keychain. True on success, false if the write
 * failed. Trims surrounding whitespace but otherwise keeps the payload opaque: it is
 * handed to [Keychain] and nowhere else. */
internal fun storeKey(keychain: Keychain, provider: ApiProvider, key: String): Boolean =
    runCatching { keychain.store(Reviewer.keyAccount(provider), key.trim()) }.getOrDefault(false)
