#!/bin/bash
# Stands in for the Xen host's setSystemTime.py "<EEE MMM d HH:mm:ss yyyy>": the date asked for is
# recorded only; no clock (system or hardware) is changed.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
date -d "$1" >/dev/null 2>&1 || { echo "setSystemTime.py: bad date $1" >&2; exit 1; }
