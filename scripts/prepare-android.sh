#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries (AARs) into the class
# folders, has Debian's aapt make R and the resource package that Robolectric loads, and builds the
# bundled database (assets/app.db) from src/main/db/app.sql with Debian's sqlite3. Robolectric reads
# the assets from the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/unpacked"

res_dirs=()
packages=()
unpack() { # $1: aar file, $2: class folder
    local name dir
    name=$(basename "$1" .aar)
    dir="$T/unpacked/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [[ -f $dir/classes.jar ]] && unzip -qo "$dir/classes.jar" -d "$2"
    if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
}
for aar in "$T"/aar/*.aar; do [[ -e $aar ]] && unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do
    [[ -e $aar ]] || continue
    [[ -e $T/aar/$(basename "$aar") ]] || unpack "$aar" "$T/test-classes"
done

extra=com.lorretor.android.typefaceviews
for p in "${packages[@]}"; do extra="$extra:$p"; done
rm -rf "$T/assets" && mkdir -p "$T/assets" && cp -r src/main/assets/. "$T/assets/"
sqlite3 "$T/assets/app.db" < src/main/db/app.sql
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" -A "$T/assets" \
    --extra-packages "$extra"
# The app keeps its own Manifest.java (com/jallafen/android/common/Manifest.java); aapt's copy would be a second one.
rm -f "$T/generated-sources/r/com/jallafen/android/common/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$T/assets
android_custom_package=com.jallafen.android.common
PROPS
