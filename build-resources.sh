#!/usr/bin/env bash
# Unpacks the support library's AARs onto the class path and links the app's resources with aapt:
# R.java goes to $2, the binary resources to $1/resources.ap_ (read by Robolectric).
set -euo pipefail
target=$1
generated=$2
project=$(cd "$(dirname "$0")" && pwd)
aars=$target/aars
exploded=$target/exploded-aars
mkdir -p "$target/classes" "$generated" "$exploded"
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$exploded/$name"
    unzip -q -o "$aar" -d "$exploded/$name"
    if [ -f "$exploded/$name/classes.jar" ]; then
        unzip -q -o "$exploded/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.compat:android.support.v7.recyclerview \
    -J "$generated" \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" \
    -S "$exploded/com.android.support.support-compat/res" \
    -S "$exploded/com.android.support.recyclerview-v7/res" \
    -A "$project/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_"
