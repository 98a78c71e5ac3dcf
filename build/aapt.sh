#!/usr/bin/env bash
# Generates the R classes and the resource apk with Debian's aapt, and puts the classes of the aar libraries on the
# compile classpath (target/classes). Called by Maven (generate-sources) with the build directory as its argument.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$gen" "$target/aapt" "$target/test-classes/com/android/tools"
res_args=()
packages=com.lib.rate
for file in "$target"/aar-files/*.aar; do
    dir=$target/aars/$(basename "$file" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$file" -d "$dir"; }
done
for aar in "$target"/aars/*/; do
    name=$(basename "$aar")
    if [ -f "$aar/classes.jar" ]; then
        (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' >/dev/null 2>&1 || true)
    fi
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*' >/dev/null 2>&1 || true)
    done
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        copy=$target/aapt/$name
        rm -rf "$copy" && cp -r "$aar/res" "$copy"
        # aapt (v1) reads no <id name="x"/> tag (AAPT2 only): write it as an item
        grep -rl '<id name=' "$copy" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
        res_args+=(-S "$copy")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    if [ -n "$package" ] && [ -d "$aar/res" ]; then
        packages=$packages:$package
    fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.accurate.weather.forecast.apps
PROPS
