#!/bin/bash
# Stands in for the SAL (spirit) agent's setProductID.sh <type> <id>: the product id the agent
# reports for, kept in /var/lib/vsp-stubs/spirit/product.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

[ $# -eq 2 ] || { echo "usage: setProductID.sh <type> <id>" >&2; exit 2; }
mkdir -p "$STUBS_STATE/spirit"
echo "$2 $1" > "$STUBS_STATE/spirit/product"
