#!/bin/bash
# Stands in for the console domain's keyboard.sh: with no argument it prints the console keyboard
# layout, with a layout it sets it (for the console and the next boot); kept in
# /var/lib/vsp-stubs/keyboard, no keymap is loaded.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

state=$STUBS_STATE/keyboard
if [ $# -eq 0 ]; then
    cat "$state" 2>/dev/null || echo us
    exit 0
fi
ls /lib/kbd/keymaps/i386/*/"$1".map.gz >/dev/null 2>&1 || { echo "keyboard.sh: no keymap for layout $1" >&2; exit 1; }
echo "$1" > "$state"
