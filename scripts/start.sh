#!/usr/bin/env bash
# Starts the app in its host, Robolectric: the launcher, the settings screen, then the small app
# started by the floating button; prints what each screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/setup.sh
mvn -B -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
