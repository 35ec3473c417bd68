#!/bin/bash
# Stands in for the console domain's vsp_rsyslog_rotate.sh (rotation of the rsyslog files under
# /var/log/vsp): with no argument it prints the size limit in bytes and the number of files kept,
# one a line; "<bytes> <count>" sets them. Kept in /var/lib/vsp-stubs/rsyslog-rotate.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

conf=$STUBS_STATE/rsyslog-rotate
case $# in
    0) if [ -f "$conf" ]; then cat "$conf"; else printf '4194304\n20\n'; fi ;;
    2) [[ $1 =~ ^[0-9]+$ && $2 =~ ^[0-9]+$ ]] || { echo "vsp_rsyslog_rotate.sh: sizes are numbers" >&2; exit 2; }
       printf '%s\n%s\n' "$1" "$2" > "$conf" ;;
    *) echo "usage: vsp_rsyslog_rotate.sh [<bytes> <count>]" >&2; exit 2 ;;
esac
