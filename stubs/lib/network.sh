# Shared by the network stand-ins of Dom0 and of the console domain (brtest.sh, bond_utils,
# updateNic, updateBridge.py, network_utils_*, retrieveCdomNetworkInfo.sh, ...): each side keeps its
# network files as RHEL does (sysconfig/network-scripts/ifcfg-*, sysconfig/network, resolv.conf,
# hosts) under its own folder, Dom0's under $STUBS_DOM0, the console domain's under $STUBS_CDOM.
# Sourced after stand-in.sh.

STUBS_CDOM=$STUBS_STATE/cdom

# the folder holding a side's /etc: $1 = dom0 or cdom
net_root() {
    if [ "$1" = dom0 ]; then echo "$STUBS_DOM0"; else echo "$STUBS_CDOM"; fi
}

# the value of KEY in a KEY=value file, quotes dropped: kv_get FILE KEY
kv_get() {
    sed -n "s/^$2=//p" "$1" 2>/dev/null | tail -n 1 | sed -e 's/^["'\'']//' -e 's/["'\'']$//'
}

# sets KEY=value in a KEY=value file, or drops the key for an empty value: kv_set FILE KEY VALUE
kv_set() {
    touch "$1"
    sed -i "/^$2=/d" "$1"
    [ -z "$3" ] || echo "$2=$3" >> "$1"
}

# the names of a side's interfaces, from its ifcfg files: ifaces ROOT
ifaces() {
    ls "$1/etc/sysconfig/network-scripts" 2>/dev/null | sed -n 's/^ifcfg-//p'
}

# the link-local IPv6 address the kernel gives an interface, from its HWADDR: link_local IFCFG
link_local() {
    local mac
    mac=$(kv_get "$1" HWADDR | tr 'A-F' 'a-f')
    [ -n "$mac" ] || mac=00:16:3e:00:00:00
    IFS=: read -r a b c d e f <<< "$mac"
    printf 'fe80::%x:%x:%x:%x/64\n' $(( (0x$a ^ 2) << 8 | 0x$b )) $(( 0x$c << 8 | 0xff )) \
        $(( 0xfe << 8 | 0x$d )) $(( 0x$e << 8 | 0x$f ))
}

# the network_utils_dom0 / network_utils_cdom scripts on a side: network_utils ROOT OPTION ARGS...
#   -d DNS1 [DNS2]  name servers       -rd DNS      drop a name server
#   -g GW           default gateway    -g6 GW6      IPv6 default gateway
#   -s LIST         search domains (comma separated)
#   -o OLD NEW IP   the side's host name changes: sysconfig/network and hosts
#   -o2 OLD NEW IP  Dom0's host name changes (console domain's hosts file)
#   -h HOST IP      the address of HOST in hosts
#   -l IP, -k DOM0HOST CDOMHOST CDOMIP, -rv6   syslog target, ssh keys, IPv6 removal: recorded only
network_utils() {
    local root=$1 opt=$2
    shift 2
    local resolv=$root/etc/resolv.conf network=$root/etc/sysconfig/network hosts=$root/etc/hosts
    mkdir -p "$root/etc/sysconfig"
    touch "$resolv" "$hosts"
    case $opt in
        -d) sed -i '/^nameserver /d' "$resolv"
            for ns in "$@"; do [ -z "$ns" ] || echo "nameserver $ns" >> "$resolv"; done ;;
        -rd) sed -i "/^nameserver $1\$/d" "$resolv" ;;
        -g) kv_set "$network" GATEWAY "$1" ;;
        -g6) kv_set "$network" IPV6_DEFAULTGW "$1" ;;
        -s) sed -i '/^search /d' "$resolv"
            [ -z "$1" ] || [ "$1" = null ] || echo "search ${1//,/ }" >> "$resolv" ;;
        -o) kv_set "$network" HOSTNAME "$2"
            sed -i "/[[:space:]]$1\$/d" "$hosts"
            echo "$3 $2" >> "$hosts" ;;
        -o2) sed -i "/[[:space:]]$1\$/d" "$hosts"
            echo "$3 $2" >> "$hosts" ;;
        -h) sed -i "/[[:space:]]$1\$/d" "$hosts"
            echo "$2 $1" >> "$hosts" ;;
        -l|-k|-rv6) ;;
        *) echo "network_utils: unknown option $opt" >> /dev/stderr; return 1 ;;
    esac
}

# the updateNic scripts on a side: update_nic ROOT IF IP MASK [GW] [IPV6 IPV6INIT]
# ("empty/address" for no IPv6 address)
update_nic() {
    local f=$1/etc/sysconfig/network-scripts/ifcfg-$2
    [ -n "$4" ] || { echo "usage: updateNic <if> <ip> <mask> [gw] [ipv6] [ipv6init]" >&2; return 1; }
    [ -f "$f" ] || printf 'DEVICE=%s\nONBOOT=yes\n' "$2" > "$f"
    kv_set "$f" BOOTPROTO static
    kv_set "$f" IPADDR "$3"
    kv_set "$f" NETMASK "$4"
    case $5 in
        ""|*:*|empty/address) ;;
        *) kv_set "$f" GATEWAY "$5"; shift ;;
    esac
    if [ $# -ge 6 ]; then
        [ "$5" = empty/address ] && kv_set "$f" IPV6ADDR "" || kv_set "$f" IPV6ADDR "$5"
        [ "$6" = empty/address ] && kv_set "$f" IPV6INIT "" || kv_set "$f" IPV6INIT "$6"
    fi
}

# network_rollback_*.sh on a side: backup|restore ROOT NAME keeps a copy of the side's network files
network_rollback() {
    local copy=$STUBS_STATE/network-rollback/$3
    case $1 in
        backup) rm -rf "$copy"; mkdir -p "$copy/sysconfig"
            cp -a "$2/etc/sysconfig/network-scripts" "$2/etc/sysconfig/network" "$copy/sysconfig/" 2>/dev/null
            cp -a "$2/etc/resolv.conf" "$2/etc/hosts" "$copy/" 2>/dev/null ;;
        restore) [ -d "$copy" ] || { echo "no network backup to restore" >&2; return 1; }
            rm -rf "$2/etc/sysconfig/network-scripts"
            cp -a "$copy/sysconfig/." "$2/etc/sysconfig/"
            cp -a "$copy/resolv.conf" "$copy/hosts" "$2/etc/" 2>/dev/null ;;
        *) echo "usage: ${0##*/} backup|restore" >&2; return 2 ;;
    esac
}
