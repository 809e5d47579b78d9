#!/usr/bin/env bash
# Android build step for Maven (generate-sources): unpacks the AARs that the dependency plugin
# copied, puts their classes on the main or test class path, runs Debian's aapt to make R (for the
# app and every library package) and the resource APK, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-$PWD/target}
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
packages=()
unpack() {
    local dir="$t/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*'
    done
    # support-compat 28 is there for graphview's classes only: its res clashes with androidx core's.
    if [ "$2" = "$t/classes" ] && [[ "$1" != */support-compat-* ]]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    return 0
}
for aar in "$t"/aars/main/*.aar; do unpack "$aar" "$t/classes"; done
for aar in "$t"/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
if ! out=$(aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
        -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
        --extra-packages "$extra" -F "$t/resources.ap_" 2>&1); then
    echo "$out" >&2
    exit 1
fi
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.garrivik.proxmoxclient
PROPS
