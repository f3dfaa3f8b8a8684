#!/usr/bin/env bash
# Makes R.java of package $3 in $1 and the resources apk $2 from src/main with Debian's aapt;
# an asset folder $4, if given, is merged over src/main/assets (the tests' apk).
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$1" "$(dirname "$2")"
assets=src/main/assets
if [ -n "${4:-}" ]; then
    assets="$2.assets"
    rm -rf "$assets" && cp -r src/main/assets "$assets" && cp -r "$4"/. "$assets"
fi
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A "$assets" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$1" --custom-package "$3" -F "$2"
