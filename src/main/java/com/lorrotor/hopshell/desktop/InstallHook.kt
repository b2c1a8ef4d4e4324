/*
 * Installs the hook into home for LocalHost, or remotely through any other host.
 */
package com.lorrotor.hopshell.desktop

import java.io.File

internal suspend fun installHook(host: Host, home: File): HookInstall.State =
    if (host == LocalHost) HookInstall.install(home) else RemoteHookInstall.install(host)
