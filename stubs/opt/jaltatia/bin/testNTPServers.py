#!/bin/bash
# Stands in for the Xen host's testNTPServers.py: exit 1 when Dom0's /etc/ntp.conf names no time
# server besides the local clock, 2 when none of them is known here (an IPv4 address outside the
# local clock's, or a name in /etc/hosts), else 0. No time server is asked.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

servers=$(awk '$1 == "server" && $2 !~ /^127\.127\./ { print $2 }' "$STUBS_DOM0/etc/ntp.conf")
[ -n "$servers" ] || exit 1
for s in $servers; do
    if [[ $s =~ ^[0-9]+\.[0-9]+\.[0-9]+\.[0-9]+$ ]] || grep -q -w -F "$s" /etc/hosts; then
        exit 0
    fi
done
exit 2
