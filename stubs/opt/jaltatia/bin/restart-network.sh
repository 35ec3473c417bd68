#!/bin/bash
# Stands in for the Xen host's restart-network.sh (restarts Dom0's network): recorded only.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
