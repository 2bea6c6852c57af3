#!/bin/bash
# Unpacks the AARs (copied to target/aar by maven-dependency-plugin), puts their classes in
# target/classes and runs Debian's aapt: R.java for the app and each AAR package, target/app.ap_.
set -e
cd "$(dirname "$0")/.."
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  # what Debian's aapt cannot read: <id/> tags, format on android: attrs, "@id/" before its "@+id/"
  [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F target/app.ap_
