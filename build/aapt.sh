#!/usr/bin/env bash
# Unzips each AAR that maven-dependency-plugin copied to target/aar, puts its classes on the class
# path (compile AARs into target/classes, test AARs into target/test-classes), then has Debian's
# aapt make R for the app and the libraries from all their resources.
set -euo pipefail
base=$PWD
res=() packages=()
for aar in target/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$base/target/aar-unpacked/$scope/$(basename "$aar" .aar)
    out=$base/target/classes
    [ "$scope" = test ] && out=$base/target/test-classes
    mkdir -p "$dir" "$out"
    (cd "$dir" && jar xf "$base/$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    if [ "$scope" = compile ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.ap_
