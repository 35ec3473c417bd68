#!/bin/bash
# Stands in for the Xen host's updateBridge.py: writes a bridge's addresses into its ifcfg file
# (updateBridge.py -i IP -n MASK [-g GW] -I IPV6 -P yes|no -d <bridge>; NONE = no value).
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
. "$STUBS_HOME/lib/network.sh"
record "$@"

declare -A v
while [ $# -gt 0 ]; do
    case $1 in
        -d) bridge=$2; shift 2 ;;
        -Z) shift ;;
        -?) v[$1]=$2; shift 2 ;;
        *) echo "updateBridge.py: unexpected argument $1" >&2; exit 2 ;;
    esac
done
f=$STUBS_DOM0/etc/sysconfig/network-scripts/ifcfg-$bridge
grep -q -x 'TYPE=Bridge' "$f" 2>/dev/null || { echo "updateBridge.py: no bridge $bridge" >&2; exit 1; }
for o in -i:IPADDR -n:NETMASK -g:GATEWAY -I:IPV6ADDR -P:IPV6INIT; do
    [ -n "${v[${o%%:*}]+set}" ] || continue
    val=${v[${o%%:*}]}
    [ "$val" = NONE ] && val=
    kv_set "$f" "${o#*:}" "$val"
done
