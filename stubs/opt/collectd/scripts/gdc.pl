#!/bin/bash
# Stands in for the console domain's collectd gdc.pl (gdc.pl default): regenerates the data
# collection settings for the VMs of the installed template; recorded only.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
