#!/usr/bin/env bash
# Unpacks each target/aar/NAME.aar into target/aar/NAME (classes.jar, res/, AndroidManifest.xml).
# Usage: tools/unpack-aars.sh <aar directory>
set -euo pipefail
dir="$1"
for aar in "$dir"/*.aar; do
    name="$(basename "$aar" .aar)"
    out="$dir/$name"
    [ "$out/.unpacked" -nt "$aar" ] && continue
    rm -rf "$out"
    mkdir -p "$out"
    (cd "$out" && jar xf "$aar")
    [ -f "$out/classes.jar" ] || jar cf "$out/classes.jar" -C "$out" AndroidManifest.xml
    touch "$out/.unpacked"
done
