#!/usr/bin/env bash
# The README's test command: installs the Debian tools the build needs when missing, fetches the
# Maven dependencies, then builds and runs every test with loopback-only networking.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v ffmpeg >/dev/null || need+=(ffmpeg)
command -v ip >/dev/null || need+=(iproute2)
if [ ${#need[@]} -gt 0 ]; then apt-get update -qq && apt-get install -y -qq "${need[@]}" >/dev/null; fi
mvn -B -q test -Dtest=NONE -Dsurefire.failIfNoSpecifiedTests=false
unshare -n bash -c 'ip link set lo up && mvn -B -o test "$@"' -- "$@"
