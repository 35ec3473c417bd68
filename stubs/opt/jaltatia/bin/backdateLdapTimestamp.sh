#!/bin/bash
# Stands in for the Xen host's backdateLdapTimestamp.sh <user>: marks the password of the user's
# entry in the local directory (dc=vsp) as one to change at the next login, shadowLastChange 0, as
# shadow(5) reads it.
. /var/lib/vsp-stubs/repo/stubs/lib/stand-in.sh
record "$@"

LDAPTLS_CACERT=$STUBS_DOM0/etc/openldap/certs/slapd.crt ldapmodify -H ldaps://dom0.vsp -x \
    -D cn=Manager,dc=vsp -w "$(cat "$STUBS_DOM0/etc/ldap.secret")" >/dev/null <<LDIF
dn: uid=$1,ou=People,dc=vsp
changetype: modify
replace: shadowLastChange
shadowLastChange: 0
LDIF
