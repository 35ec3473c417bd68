#!/bin/bash
# Stands in for the Xen host's keep-alive.py (started over ssh -tt while dd_image runs, to keep the
# connection to the host busy): prints that it runs and ends, nothing here needs keeping alive.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
echo "keep-alive"
