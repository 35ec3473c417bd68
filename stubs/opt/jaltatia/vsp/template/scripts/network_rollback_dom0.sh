#!/bin/bash
# Stands in for the Xen host's network_rollback_dom0.sh: "backup" keeps a copy of Dom0's network
# files, "restore" puts it back.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
. "$STUBS_HOME/lib/network.sh"
record "$@"
network_rollback "$1" "$STUBS_DOM0" dom0
