#!/bin/bash
# Stands in for the HA script nohup_commands.sh on the Xen host, which runs a cluster-wide action
# detached from the caller: start, stop and switchover change the cluster's state in
# /var/lib/vsp-stubs/ha/status (see vspha) at once; reboot and shutdown of both nodes reach the
# shutdown stand-in (recorded only); upgrade-platform is recorded only.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

status=$STUBS_STATE/ha/status
prop() {
    [ -f "$status" ] && sed -n "s/^$1=//p" "$status" | tail -n 1
}
set_prop() {
    { grep -v "^$1=" "$status"; printf '%s=%s\n' "$1" "$2"; } > "$status.new" && mv "$status.new" "$status"
}
fail() {
    echo "$1" >&2
    exit 1
}

[ "$1" = --debug ] && shift
case $1 in
    start)
        [ "$(prop globalStatus)" = CONFIGURED ] || fail "Failover is not configured or already running"
        set_prop globalStatus STARTED
        set_prop localCrmRunning true
        set_prop remoteCrmRunning true
        # the console domain's DRBD devices, connected (index:name|state|roles|disks|protocol|mount|fs)
        devices="0:udom|Connected|Primary/Secondary|UpToDate/UpToDate|C|-|-"
        set_prop drbdStatus "$devices||1:udomdata|Connected|Primary/Secondary|UpToDate/UpToDate|C|/vspdata|ext3" ;;
    stop)
        [ "$(prop globalStatus)" = STARTED ] || fail "Failover is not running"
        set_prop globalStatus CONFIGURED
        set_prop localCrmRunning false
        set_prop remoteCrmRunning false
        set_prop drbdStatus "Not syncing" ;;
    switchover)
        [ "$(prop globalStatus)" = STARTED ] || fail "Failover is not running"
        if [ "$(prop activeNode)" = local ]; then
            set_prop activeNode remote
        else
            set_prop activeNode local
        fi ;;
    reboot) shutdown -r now "HA system reboot" ;;
    shutdown) shutdown -h now "HA system shutdown" ;;
esac
exit 0
