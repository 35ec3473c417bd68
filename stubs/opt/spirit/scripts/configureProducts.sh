#!/bin/bash
# Stands in for the SAL (spirit) agent's configureProducts.sh: -l lists the products the agent
# reports for, "<product id> <type>" (the id setProductID.sh last set, kept in
# /var/lib/vsp-stubs/spirit/product).
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

product=$STUBS_STATE/spirit/product
case $1 in
    -l) if [ -f "$product" ]; then cat "$product"; else echo "1000000000 VSPU"; fi ;;
    *) echo "usage: configureProducts.sh -l" >&2; exit 2 ;;
esac
