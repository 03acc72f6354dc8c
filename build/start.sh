#!/usr/bin/env bash
# The start command: launches the app as its host does (Robolectric), prints the texts of the
# first screen and writes target/start.png. It runs with loopback-only networking, like the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/tools.sh
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash -c 'ip link set lo up && mvn -B -o -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false "$@"' -- "$@"
