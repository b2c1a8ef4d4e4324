#!/bin/sh
# Puts the stand-ins for macOS tools (stubs/bin) at the absolute paths the app runs them by, in /usr/bin,
# only where nothing is there yet, so a real tool is never replaced. Run as root; safe to run again.
set -eu
cd "$(dirname "$0")/bin"
for tool in *; do
    [ -e "/usr/bin/$tool" ] || install -m 755 "$tool" "/usr/bin/$tool"
done
