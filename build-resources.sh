#!/usr/bin/env bash
# Builds the Android side that Maven lacks, for pom.xml: each AAR's classes.jar goes into the
# class output, and Debian's aapt compiles the app's and the libraries' resources into R classes
# and a resources apk, which Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for file in "$target"/aar-files/*/*.aar; do
    kind=compile
    [[ $file == */test/* ]] && kind=test
    mkdir -p "$target/aar-$kind"
    unzip -qo "$file" -d "$target/aar-$kind/$(basename "$file" .aar)"
done
res=()
packages=()
for aar in "$target"/aar-compile/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/classes"
    [ -d "$aar/res" ] || continue
    # Old aapt rejects <id name="..."/>; the same id as an item is accepted.
    if [ -f "$aar/res/values/values.xml" ]; then
        sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$aar/res/values/values.xml"
    fi
    res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
for aar in "$target"/aar-test/*/; do
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.apk"
package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -n 1)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=$package
PROPS
