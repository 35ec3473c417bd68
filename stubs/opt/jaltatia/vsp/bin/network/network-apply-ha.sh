#!/bin/bash
# Stands in for the console domain's network-apply-ha.sh, which hands the new addresses to the HA
# cluster: update-conf checks /tmp/vspnetwork.properties (the console copied it to Dom0's /tmp,
# here the same folder) and keeps it as the cluster's network settings; apply-conf is recorded.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
case $1 in
    update-conf)
        grep -q '^dom0_HOSTNAME=' /tmp/vspnetwork.properties 2>/dev/null || {
            echo "network-apply-ha.sh: /tmp/vspnetwork.properties is missing or incomplete" >&2; exit 1; }
        mkdir -p "$STUBS_STATE/ha"
        cp /tmp/vspnetwork.properties "$STUBS_STATE/ha/vspnetwork.properties" ;;
    apply-conf) ;;
    *) echo "usage: network-apply-ha.sh update-conf|apply-conf" >&2; exit 2 ;;
esac
