#!/bin/bash
# Stands in for the console domain's retrieveCdomNetworkInfo.sh: an interface's settings from the
# console domain's ifcfg files (-i address, -k netmask, -g gateway, -f6 IPv6 address of the file
# or "/", -i6 live IPv6 addresses) or -I "if | ip | mask | gw | ipv6" rows of all of them.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
. "$STUBS_HOME/lib/network.sh"
record "$@"

dir=$STUBS_CDOM/etc/sysconfig/network-scripts
f=$dir/ifcfg-$2
case $1 in
    -i) kv_get "$f" IPADDR ;;
    -k) kv_get "$f" NETMASK ;;
    -g) gw=$(kv_get "$f" GATEWAY); echo "${gw:-$(kv_get "$STUBS_CDOM/etc/sysconfig/network" GATEWAY)}" ;;
    -f6) a=$(kv_get "$f" IPV6ADDR); echo "${a:-/}" ;;
    -i6) [ -f "$f" ] && echo $(kv_get "$f" IPV6ADDR) $(link_local "$f") ;;
    -I) for i in $(ifaces "$STUBS_CDOM"); do
            f=$dir/ifcfg-$i
            echo "$i | $(kv_get "$f" IPADDR) | $(kv_get "$f" NETMASK) | $(kv_get "$f" GATEWAY) | $(kv_get "$f" IPV6ADDR)"
        done ;;
    *) echo "usage: retrieveCdomNetworkInfo.sh -i|-i6|-f6|-k|-g <if> | -I" >&2; exit 2 ;;
esac
