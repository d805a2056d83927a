#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, adds their classes to target/classes and
# makes R from src/main/res and the AARs' resources with Debian's aapt.
# $1: the libraries' packages, colon-separated (aapt's --extra-packages).
set -e
cd target/aar
for f in *.aar; do
  d=$(basename "$f" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$f" classes.jar 'res/*' -d "$d" 2>/dev/null || true
    # aapt2-only forms that Debian's aapt can't read
    if [ -f "$d/res/values/values.xml" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
             -e '/<attr name="android:lStar"\/>/d' "$d/res/values/values.xml"
    fi
  fi
done
mkdir -p ../classes
for j in */classes.jar; do unzip -q -o "$j" -d ../classes -x 'META-INF/*'; done
cd ../..
RES=()
for r in target/aar/*/res; do RES+=(-S "$r"); done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$1"
