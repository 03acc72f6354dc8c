#!/usr/bin/env bash
# The README's test command: installs the Debian tools the build needs when missing, fetches the
# Maven dependencies (the test provider included), then builds and runs every test with loopback-only networking.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/tools.sh
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash -c 'ip link set lo up && mvn -B -o test "$@"' -- "$@"
