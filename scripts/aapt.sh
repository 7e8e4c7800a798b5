#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on
# the class path (target/classes) and runs Debian's aapt once over the app's and the libraries'
# resources: R for every package and the resource APK that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
T="${1:-$PWD/target}"
mkdir -p "$T/classes" "$T/generated-sources/r"
LIBRES=""
PKGS=""
for aar in "$T"/aar/*.aar; do
    d="$aar.d"
    if [ ! -d "$d" ]; then
        mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        if [ -f "$d/classes.jar" ]; then
            (cd "$T/classes" && jar xf "$d/classes.jar")
        fi
        if [ -d "$d/res" ]; then
            for f in "$d"/res/values*/*.xml; do
                [ -f "$f" ] || continue
                sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' "$f"
            done
        fi
    fi
    if [ -d "$d/res" ]; then
        LIBRES="$LIBRES -S $d/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        PKGS="$PKGS${PKGS:+:}$pkg"
    fi
done
# Debian's framework-res predates foregroundServiceType="specialUse" (API 34): aapt reads a copy
# without it, Robolectric reads the manifest itself.
mkdir -p "$T/aapt"
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
    -M "$T/aapt/AndroidManifest.xml" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res $LIBRES \
    --extra-packages "$PKGS" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
