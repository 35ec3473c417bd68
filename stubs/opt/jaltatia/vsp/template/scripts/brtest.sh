#!/bin/bash
# Stands in for the Xen host's brtest.sh (network facts for the console): -l lists the bridges,
# -B prints "bridge | domains | physical interfaces | vifs" rows; bridges and interfaces come from
# Dom0's ifcfg files, domains and vifs from the test driver's domains (their interfaces' bridge).
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

dir=$STUBS_DOM0/etc/sysconfig/network-scripts
bridges=$(grep -l -x 'TYPE=Bridge' "$dir"/ifcfg-* 2>/dev/null | sed 's|.*/ifcfg-||')
case $1 in
    -l) echo $bridges ;;
    -B)
        for br in $bridges; do
            physif=$(grep -l -x "BRIDGE=$br" "$dir"/ifcfg-* 2>/dev/null | sed 's|.*/ifcfg-||')
            doms=
            vifs=
            for d in $(/usr/bin/virsh -q -c "$STUBS_LIBVIRT_URL" list --name); do
                id=$(/usr/bin/virsh -q -c "$STUBS_LIBVIRT_URL" domid "$d")
                n=0
                for src in $(/usr/bin/virsh -q -c "$STUBS_LIBVIRT_URL" domiflist "$d" | awk '{ print $3 }'); do
                    if [ "$src" = "$br" ]; then
                        doms="$doms $d"
                        vifs="$vifs vif$id.$n"
                    fi
                    n=$((n + 1))
                done
            done
            echo "$br |$doms | $(echo $physif) |$vifs"
        done ;;
    *) echo "brtest.sh: option $1 not played by this stand-in" >&2; exit 1 ;;
esac
