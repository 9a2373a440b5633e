#!/usr/bin/env bash
# Starts the app (ActivityMarwisApp) under Robolectric with the MARWIS stand-in bonded and
# connected, prints what its main screen shows and writes target/main-screen.png.
set -eu
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false "$@"
