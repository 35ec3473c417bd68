#!/bin/bash
# Stands in for the console domain's network_rollback_cdom.sh: "backup" keeps a copy of the console
# domain's network files, "restore" puts it back.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
. "$STUBS_HOME/lib/network.sh"
record "$@"
network_rollback "$1" "$STUBS_CDOM" cdom
