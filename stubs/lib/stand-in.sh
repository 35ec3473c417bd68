# Shared by the host stand-ins (stubs/bin, stubs/dom0, stubs/opt): where they keep their state, how
# they record a call, and how a Dom0 command line is turned into one that runs on this machine.
# stubs/install makes /var/lib/vsp-stubs and points /var/lib/vsp-stubs/repo at the repository.

STUBS_STATE=/var/lib/vsp-stubs
STUBS_HOME=$STUBS_STATE/repo/stubs
# Dom0's own files (/etc, /boot, /root, ...) live under this folder instead of this machine's.
STUBS_DOM0=$STUBS_STATE/dom0
# The libvirt test driver's node file: the domains Dom0 runs.
STUBS_LIBVIRT_URL=test://$STUBS_HOME/libvirt/test-node.xml
# Debian's virsh, which stubs/install moves aside: the console calls /usr/bin/virsh by its path, and
# the virsh stand-in takes that path.
VIRSH=/usr/bin/virsh.distrib
[ -x "$VIRSH" ] || VIRSH=/usr/bin/virsh

# Appends "<side> <program> <args>" to calls.log; side is dom0 inside a Dom0 command, else cdom.
record() {
    { echo "${STUBS_SIDE:-cdom} ${0##*/} $*" >> "$STUBS_STATE/calls.log"; } 2>/dev/null
}

# Prints a Dom0 command line as it runs here: Dom0 file paths are moved under $STUBS_DOM0, and the
# absolute paths of programs that have a stand-in become bare names, so PATH finds the stand-in (in
# a sed address too, where their slashes are escaped, so it matches the lines written here).
to_dom0() {
    STUBS_PROGS=$(ls "$STUBS_HOME/dom0/bin"; ls "$STUBS_HOME/bin") STUBS_DOM0=$STUBS_DOM0 perl -pe '
        BEGIN { $p = join "|", map { quotemeta } grep { /\S/ } split /\s+/, $ENV{STUBS_PROGS};
                $d = $ENV{STUBS_DOM0}; }
        s{(?<![\w./-])(?:/usr(?:/local)?)?/s?bin/($p)(?![\w.-])}{$1}g;
        s{(?<![\w./-])(?:\\/usr(?:\\/local)?)?\\/s?bin\\/($p)(?![\w.-])}{$1}g;
        s{(?<![\w./-])(/(?:etc|boot|upg|jaltatia|template-env|root|mnt|sys|proc/net/dev|proc/net/bonding|var/network-config-last-save-faliure|opt/jaltatia/vsp/xen))(?![\w.-])}{$d$1}g;
    ' <<< "$1"
}

# Runs Debian's virsh as the Xen host's libvirtd answers. The test driver numbers the running
# domains of its node from 1, so Domain-0 is domain 1 in every virsh run; on Xen it is domain 0, so
# it is here: a domain given as 0 is domain 1, and Domain-0's ID printed (list, dominfo, dumpxml) is
# 0. Xen's credit scheduler has a cap beside the weight, where the test driver has a weight only and
# refuses a cap: schedinfo <domain> --weight W --cap C keeps them in $STUBS_STATE/schedinfo/<domain>,
# and schedinfo prints them (until they are set, the test driver's weight and cap 0).
xen_virsh() {
    local args=("$@") i=0 out weight cap state
    # the options before the command (-c with the URL), then the command and its domain
    while [[ ${args[i]} == -* ]]; do
        [[ ${args[i]} == -c || ${args[i]} == --connect ]] && i=$((i + 1))
        i=$((i + 1))
    done
    [ "${args[i+1]}" = 0 ] && args[i+1]=1
    if [ "${args[i]}" = schedinfo ]; then
        out=$("$VIRSH" "${args[@]:0:i+2}") || return
        weight=$(sed -n 's/^weight *: *//p' <<< "$out")
        cap=0
        state=$STUBS_STATE/schedinfo/${args[i+1]}
        [ -f "$state" ] && read -r weight cap < "$state"
        set -- "${args[@]:i+2}"
        while [ $# -gt 0 ]; do
            case $1 in
                --weight) weight=$2; shift ;;
                --cap) cap=$2; shift ;;
            esac
            shift
        done
        if [ ${#args[@]} -gt $((i + 2)) ]; then
            mkdir -p "${state%/*}" && echo "$weight $cap" > "$state"
        fi
        printf 'Scheduler      : credit\nweight         : %s\ncap            : %s\n\n' "$weight" "$cap"
        return 0
    fi
    "$VIRSH" "${args[@]}" | sed -e "s/^ 1 \( *Domain-0 \)/ 0 \1/" -e "s/^\(Id: *\)1$/\10/" \
        -e "s/^\(<domain [^>]*\) id='1'/\1 id='0'/"
    return "${PIPESTATUS[0]}"
}
