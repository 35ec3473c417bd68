#!/bin/bash
# Stands in for the SAL (spirit) agent's configureNMS.sh: the SNMP trap receivers, kept one
# "address port community" a line in /var/lib/vsp-stubs/spirit/nms (at first the SAL gateway's,
# 127.0.0.1 8162 public, as installed):
# "<address> <port> <community>" adds one, "-r <address> <port> <community>" removes it, "-l" lists.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

nms=$STUBS_STATE/spirit/nms
mkdir -p "${nms%/*}"
[ -f "$nms" ] || echo "127.0.0.1 8162 public" > "$nms"
case $1 in
    -l) cat "$nms" ;;
    -r) [ $# -eq 4 ] || { echo "usage: configureNMS.sh -r <address> <port> <community>" >&2; exit 2; }
        grep -q -x -F "$2 $3 $4" "$nms" || { echo "no trap receiver $2 $3 $4" >&2; exit 1; }
        grep -v -x -F "$2 $3 $4" "$nms" > "$nms.new"
        mv "$nms.new" "$nms" ;;
    *) [ $# -eq 3 ] || { echo "usage: configureNMS.sh <address> <port> <community> | -r ... | -l" >&2; exit 2; }
        grep -q -x -F "$1 $2 $3" "$nms" || echo "$1 $2 $3" >> "$nms" ;;
esac
