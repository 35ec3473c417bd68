#!/bin/bash
# Stands in for the console domain's network-apply-pmt.sh (the platform management tools take the
# new network settings): recorded only.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
