#!/usr/bin/env bash
# Build step run by Maven (process-sources): unpacks the AAR dependencies listed by
# dependency:build-classpath onto the class path, then makes one resource table of the app's and
# the AARs' resources with aapt: the R classes and the resources apk that Robolectric loads.
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$top/target/classes" "$top/target/test-classes" "$out/r" "$out/aar"
res=(-S "$top/src/main/res")
pkgs=com.facebook

# $1: the AAR, $2: where its classes go
unpack() {
    local dir="$out/aar/$(basename "$1" .aar)"
    rm -rf "$dir"
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
    fi
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
    # androidx.cardview keeps the R class of the project's own sources
    if [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && [[ ":$pkgs:" != *":$pkg:"* ]]; then
        pkgs="$pkgs:$pkg"
    fi
}

runtime=$(tr ':' ' ' < "$out/aars.txt")
for aar in $runtime; do unpack "$aar" "$top/target/classes"; done
for aar in $(tr ':' ' ' < "$out/test-aars.txt"); do
    [[ " $runtime " == *" $aar "* ]] || unpack "$aar" "$top/target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$top/src/main/assets" \
    -J "$out/r" --extra-packages "$pkgs" -F "$out/resources.apk"
