#!/usr/bin/env bash
# Makes R for the app and every library package, and the resource APK that Robolectric reads.
# Arguments: framework-res.apk, the folder of unzipped AARs, the build directory.
set -eu
framework=$1 aars=$2 target=$3
cd "$(dirname "$0")/.."
args=(-S src/main/res)
packages=()
for manifest in "$aars"/*/AndroidManifest.xml; do
    dir=$(dirname "$manifest")
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
        --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_" 2>&1); then
    echo "$out" >&2
    exit 1
fi
