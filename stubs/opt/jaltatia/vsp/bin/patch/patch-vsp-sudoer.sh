#!/bin/bash
# Stands in for the vendor's patch-vsp-sudoer.sh and the console's (vsp) patch plugins it runs as
# root: patch-vsp-sudoer.sh <hook> [-s status|installed] [-f file] [-n id] [-e envfile] [-w dir].
# A patch file is a tar.gz holding patch.properties (ID, Version, ProductID, Description, ...).
# The state of each patch (State=not_installed|installed|active and its properties) is kept in
# /var/lib/vsp-stubs/patch/<ID>; "-s status" prints the properties the console parses, "-s
# installed" the IDs of the installed patches; install, remove, activate and deactivate change the
# state.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

hook=$1; shift
state=$STUBS_STATE/patch
mkdir -p "$state"
query= file= id=
while [ $# -gt 0 ]; do
    case $1 in
        -s) query=$2; shift 2 ;;
        -f) file=$2; shift 2 ;;
        -n) id=$2; shift 2 ;;
        -[ew]) shift 2 ;;
        *) shift ;;
    esac
done
# the patch's properties: from its file, else as kept when it was installed
props() {
    if [ -n "$file" ]; then
        tar -xzOf "$file" patch.properties 2>/dev/null || { echo "$file is not a patch file" >&2; exit 2; }
    elif [ -n "$id" ] && [ -f "$state/$id" ]; then
        grep -v '^State=' "$state/$id"
    else
        echo "unknown patch $id" >&2; exit 3
    fi
}
setstate() {
    [ -n "$id" ] || id=$(props | sed -n 's/^ID=//p')
    { props | grep -v '^State='; echo "State=$1"; } > "$state/$id.new" && mv "$state/$id.new" "$state/$id"
}
current() { [ -f "$state/$1" ] && sed -n 's/^State=//p' "$state/$1" || echo not_installed; }

case $hook:$query in
    vsp_query_patch:installed)
        for f in "$state"/*; do
            [ -f "$f" ] && grep -q '^State=\(installed\|active\)' "$f" && echo "${f##*/}"
        done
        exit 0 ;;
    vsp_query_patch:status)
        p=$(props) || exit $?
        [ -n "$id" ] || id=$(sed -n 's/^ID=//p' <<< "$p")
        echo "$p"
        echo "State=$(current "$id")" ;;
    vsp_install_patch:*)
        [ "$(current "${id:-none}")" = not_installed ] || { echo "patch $id is already installed" >&2; exit 4; }
        setstate installed ;;
    vsp_remove_patch:*)
        [ -n "$id" ] && [ -f "$state/$id" ] || { echo "patch $id is not installed" >&2; exit 4; }
        rm -f "$state/$id" ;;
    vsp_activate_patch:*) setstate active ;;
    vsp_deactivate_patch:*) setstate installed ;;
    *) echo "unknown patch hook $hook" >&2; exit 1 ;;
esac
