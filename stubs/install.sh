#!/bin/sh
# Puts the stand-ins for the macOS tools that the app runs by absolute path (stubs/bin) in /usr/bin,
# only where nothing is there yet, so a real tool is never replaced, and Debian's lsof (/usr/bin/lsof) at
# /usr/sbin/lsof, where the app runs it; links the claude and codex stand-ins into /usr/local/bin. Run as root;
# safe to run again.
set -eu
cd "$(dirname "$0")/bin"
for tool in security osascript qlmanage open; do
    [ -e "/usr/bin/$tool" ] || install -m 755 "$tool" "/usr/bin/$tool"
done
[ -e /usr/sbin/lsof ] || [ ! -x /usr/bin/lsof ] || ln -s /usr/bin/lsof /usr/sbin/lsof
# The claude and codex CLIs where a login shell finds them (/etc/profile resets PATH), as an installed CLI is.
for tool in claude codex; do
    [ -e "/usr/local/bin/$tool" ] || ln -sf "$PWD/$tool" "/usr/local/bin/$tool"
done
