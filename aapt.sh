#!/bin/sh
# Makes R for the app and its libraries, and the resource apk that Robolectric reads, with Debian's
# aapt from src/main/res and the res of each aar that maven-dependency-plugin copied to target/aars.
# Each aar's classes.jar is unpacked into target/classes, where javac and the tests find it.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res="" packages=""
for file in aars/*.aar; do
    dir=aar/$(basename "$file" .aar)
    unzip -qo "$file" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
    [ ! -s "$dir/R.txt" ] || packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F fishsize3.apk \
    --extra-packages "${packages#:}"
