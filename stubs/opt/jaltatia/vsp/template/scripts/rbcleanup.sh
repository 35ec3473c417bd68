#!/bin/bash
# Stands in for the Xen host's rbcleanup.sh (cleans up after a platform-upgrade rollback): recorded.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
