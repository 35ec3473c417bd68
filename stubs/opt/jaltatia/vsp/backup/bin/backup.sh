#!/bin/bash
# Stands in for the vendor's backup.sh on the console domain: makes a real archive (tar, gzip) of
# the console's data folders in /vspdata/backup/archive, one top folder per backup domain
# (webconsole: /vspdata/conf and /vspdata/security; template: /vspdata/template), and keeps the
# backup history.
#   backup.sh -k <max>                   archive backup_<yyyy>_<MM>_<dd>_<HH>_<mm>_<ss>.tgz; only
#                                        the newest <max> such archives are kept
#   backup.sh -f <name> [-u] [-v <vms>]  archive <name> (-u: before an upgrade; -v: recorded only)
# Prints "Archive set to <name>"; appends "SUCCESS|FAILED <date> <name>" to
# /vspdata/backup/BACKUP_STATUS; a failure leaves BACKUP in /vspdata/backup/failure, a success
# takes it away.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

dir=/vspdata/backup
archives=$dir/archive
max=
name=
while [ $# -gt 0 ]; do
    case $1 in
        -k) max=$2; shift 2 ;;
        -f) name=$2; shift 2 ;;
        -v) shift 2 ;;
        *) shift ;;
    esac
done
[ -n "$name" ] || name=backup_$(date +%Y_%m_%d_%H_%M_%S).tgz
mkdir -p "$archives"

folders=()
transforms=()
for entry in webconsole:vspdata/conf webconsole:vspdata/security template:vspdata/template; do
    domain=${entry%%:*} folder=${entry#*:}
    [ -d "/$folder" ] || continue
    folders+=("$folder")
    transforms+=("--transform=s,^$folder\(/\|\$\),$domain/$folder\1,")
done

echo "Backing up ${folders[*]} to $archives/$name"
if tar -czf "$archives/$name" -C / "${transforms[@]}" "${folders[@]}" 2>>"$dir/backup.log"; then
    status=SUCCESS
    grep -qs BACKUP "$dir/failure" && rm -f "$dir/failure"
else
    status=FAILED
    rm -f "$archives/$name"
    echo BACKUP > "$dir/failure"
fi
echo "$status $(LC_ALL=C date '+%a %b %-d %H:%M:%S %Z %Y') $name" >> "$dir/BACKUP_STATUS"
echo "$(date) backup.sh $status: $archives/$name" >> "$dir/backup.log"
if [ $status = FAILED ]; then
    echo "Backup failed, see $dir/backup.log" >&2
    exit 1
fi
if [ -n "$max" ]; then
    ls "$archives" | grep -E '^backup_[0-9]{4}(_[0-9]{2}){5}\.tgz$' | sort -r |
        tail -n +$((max + 1)) | while read -r old; do rm -f "$archives/$old"; done
fi
echo "Archive set to $name"
