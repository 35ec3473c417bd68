#!/bin/bash
# Stands in for the console domain's recursiveDos2unix.sh <dir>: turns the CR-LF line ends of the
# text files under the folder (the downloaded plug-ins) into LF.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

[ -d "$1" ] || { echo "recursiveDos2unix.sh: $1 is not a folder" >&2; exit 1; }
find "$1" -type f -exec grep -Il . {} + | while read -r f; do sed -i 's/\r$//' "$f"; done
