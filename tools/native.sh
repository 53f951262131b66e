#!/usr/bin/env bash
# Builds the app's JNI libraries (libYoObjectJni, libYoMemoryJni) from src/main/c with the
# machine's gcc and the JDK's JNI headers, for this machine's architecture.
# Usage: tools/native.sh <output directory>
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
out="$1"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
for lib in YoObjectJni YoMemoryJni; do
    src="$root/src/main/c/$lib.c"
    [ -f "$src" ] || continue
    gcc -shared -fPIC -O2 -Wall -I "$jdk/include" -I "$jdk/include/linux" \
        -o "$out/lib$lib.so" "$src" -lm
done
