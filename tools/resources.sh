#!/usr/bin/env bash
# Links the app's resources with those of the unpacked AARs through Debian's aapt:
# makes com.melvario.yomemory.R, org.melvario.R and each library's R (non-final ids),
# the linked resource file, and the test_config.properties that Robolectric reads.
# Usage: tools/resources.sh <build directory> <directory of the unpacked AARs>
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
out="$1"
aars="$2"
gen="$out/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$gen"
mkdir -p "$gen"

args=(-S "$root/src/main/res")
packages="org.melvario"
for dir in "$aars"/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    fi
done

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${args[@]}" "${assets[@]}" \
    -I "$framework" -J "$gen" -F "$out/resources.ap_" \
    --extra-packages "$packages"

config="$out/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.melvario.yomemory
PROPS
