#!/bin/bash
# Stands in for the vendor's restore.sh on the console domain: reads an archive of backup.sh and
# restores the backup domains it is asked for. The files are restored under
# /var/lib/vsp-stubs/restored (not over this machine's folders).
#   restore.sh -a|-d <domain,...> -f <archive> [-n] [-t|-u] [-v <vms>]
# <archive> is a name in /vspdata/backup/archive (or a path); -a restores every domain in it; -n
# makes no rollback archive (else the restored folders are archived first, "Rollback archive
# created set to <file>."); -t, -u and -v are recorded only. Appends "SUCCESS|FAILED <date>
# <archive>" to /vspdata/backup/RESTORE_STATUS; a failure leaves RESTORE in /vspdata/backup/failure.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

dir=/vspdata/backup
root=$STUBS_STATE/restored
domains=
name=
rollback=yes
while [ $# -gt 0 ]; do
    case $1 in
        -a) domains=all; shift ;;
        -d) domains=$2; shift 2 ;;
        -f) name=$2; shift 2 ;;
        -n) rollback=no; shift ;;
        -v) shift 2 ;;
        *) shift ;;
    esac
done
archive=$name
[[ $archive == /* ]] || archive=$dir/archive/$name
mkdir -p "$root" "$STUBS_STATE/backup"

status=FAILED
if members=$(tar -tzf "$archive" 2>>"$dir/backup.log"); then
    wanted=()
    for domain in $(echo "$members" | cut -d/ -f1 | sort -u); do
        [[ $domains == all || ,$domains, == *,$domain,* ]] && wanted+=("$domain")
    done
    if [ $rollback = yes ]; then
        tar -czf "$STUBS_STATE/backup/rollback.tgz" -C "$root" . 2>>"$dir/backup.log"
        echo "Rollback archive created set to $STUBS_STATE/backup/rollback.tgz."
    fi
    echo "Restoring ${wanted[*]} from $archive"
    if [ ${#wanted[@]} -eq 0 ] ||
        tar -xzf "$archive" -C "$root" --strip-components=1 "${wanted[@]}" 2>>"$dir/backup.log"; then
        status=SUCCESS
    fi
fi
if [ $status = SUCCESS ]; then
    grep -qs RESTORE "$dir/failure" && rm -f "$dir/failure"
else
    echo RESTORE > "$dir/failure"
fi
echo "$status $(LC_ALL=C date '+%a %b %-d %H:%M:%S %Z %Y') $name" >> "$dir/RESTORE_STATUS"
echo "$(date) restore.sh $status: $archive" >> "$dir/backup.log"
if [ $status = FAILED ]; then
    echo "Restore of $archive failed, see $dir/backup.log" >&2
    exit 1
fi
