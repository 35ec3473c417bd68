#!/bin/sh
# The suite's post-install plug-in: reports the settings it was started with.
echo "post-install of the Demo Suite: $*"
