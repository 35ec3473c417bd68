#!/bin/bash
# Stands in for the Xen host's setTimeNTP.py: the clock is left alone; ntpd is (re)started and
# enabled at boot through the service and chkconfig stand-ins.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"
PATH=$STUBS_HOME/bin:$PATH
service ntpd restart && chkconfig ntpd on
