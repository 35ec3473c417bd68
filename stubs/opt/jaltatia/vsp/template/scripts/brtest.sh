#!/bin/bash
# Stands in for the Xen host's brtest.sh (network facts for the console), from Dom0's ifcfg files,
# sysconfig/network and the test driver's domains:
#   -l bridges, -if interfaces (one a line), -g / -g6 default gateways,
#   -I "if | ip | mask | gw | ipv6" rows, -B "bridge | domains | physical interfaces | vifs" rows,
#   -i IF address, -i6 IF live IPv6 addresses, -f6 IF IPv6 address of its file ("/" = none),
#   -a all of these in one answer: records "<option>=<value>" separated by "^" lines.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
. "$STUBS_HOME/lib/network.sh"
record "$@"

dir=$STUBS_DOM0/etc/sysconfig/network-scripts
bridges=$(grep -l -x 'TYPE=Bridge' "$dir"/ifcfg-* 2>/dev/null | sed 's|.*/ifcfg-||')
gateway() {
    local gw
    gw=$(kv_get "$dir/ifcfg-$1" GATEWAY)
    echo "${gw:-no gateway defined for $1}"
}
ipv6_file() {
    local a
    a=$(kv_get "$dir/ifcfg-$1" IPV6ADDR)
    echo "${a:-/}"
}
ipv6_live() {
    [ "$1" != lo ] || { echo ::1/128; return; }
    [ -f "$dir/ifcfg-$1" ] || return 0
    echo $(kv_get "$dir/ifcfg-$1" IPV6ADDR) $(link_local "$dir/ifcfg-$1")
}
brtest() {
case $1 in
    -l) echo $bridges ;;
    -if) echo lo; ifaces "$STUBS_DOM0" ;;
    -g) kv_get "$STUBS_DOM0/etc/sysconfig/network" GATEWAY ;;
    -g6) kv_get "$STUBS_DOM0/etc/sysconfig/network" IPV6_DEFAULTGW ;;
    -I)
        for i in $(ifaces "$STUBS_DOM0"); do
            echo "$i | $(kv_get "$dir/ifcfg-$i" IPADDR) | $(kv_get "$dir/ifcfg-$i" NETMASK) | $(gateway "$i") | $(kv_get "$dir/ifcfg-$i" IPV6ADDR)"
        done ;;
    -i) kv_get "$dir/ifcfg-$2" IPADDR ;;
    -i6) ipv6_live "$2" ;;
    -f6) ipv6_file "$2" ;;
    -B)
        for br in $bridges; do
            physif=$(grep -l -x "BRIDGE=$br" "$dir"/ifcfg-* 2>/dev/null | sed 's|.*/ifcfg-||')
            doms=
            vifs=
            for d in $("$VIRSH" -q -c "$STUBS_LIBVIRT_URL" list --name); do
                id=$("$VIRSH" -q -c "$STUBS_LIBVIRT_URL" domid "$d")
                n=0
                for src in $("$VIRSH" -q -c "$STUBS_LIBVIRT_URL" domiflist "$d" | awk '{ print $3 }'); do
                    if [ "$src" = "$br" ]; then
                        doms="$doms $d"
                        vifs="$vifs vif$id.$n"
                    fi
                    n=$((n + 1))
                done
            done
            echo "$br |$doms | $(echo $physif) |$vifs"
        done ;;
    -a)
        sep=
        for o in -l -if -g -g6 -I -B; do
            printf '%s%s=%s\n' "$sep" "$o" "$(brtest $o)"
            sep='^
'
        done
        for i in lo $(ifaces "$STUBS_DOM0"); do
            printf '^\n-f6 %s=%s\n^\n-i6 %s=%s\n' "$i" "$(ipv6_file "$i")" "$i" "$(ipv6_live "$i")"
        done ;;
    *) echo "brtest.sh: option $1 not played by this stand-in" >&2; return 1 ;;
esac
}
brtest "$@"
