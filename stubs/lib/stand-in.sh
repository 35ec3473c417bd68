# Shared by the host stand-ins (stubs/bin, stubs/dom0, stubs/opt): where they keep their state, how
# they record a call, and how a Dom0 command line is turned into one that runs on this machine.
# stubs/install makes /var/lib/vsp-stubs and points /var/lib/vsp-stubs/repo at the repository.

STUBS_STATE=/var/lib/vsp-stubs
STUBS_HOME=$STUBS_STATE/repo/stubs
# Dom0's own files (/etc, /boot, /root, ...) live under this folder instead of this machine's.
STUBS_DOM0=$STUBS_STATE/dom0
# The libvirt test driver's node file: the domains Dom0 runs.
STUBS_LIBVIRT_URL=test://$STUBS_HOME/libvirt/test-node.xml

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
