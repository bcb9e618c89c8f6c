#!/usr/bin/env bash
# Installs the Debian packages that the build, the tests and the start need, then runs the tests
# ("test", the default) or starts the app in its host ("start").
set -euo pipefail
cd "$(dirname "$0")/.."
packages="aapt android-framework-res apksigner sox espeak-ng libgl1 libegl1 libx11-6 libfontconfig1"
if ! dpkg -s $packages >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages
fi
case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false ;;
    *) echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac
