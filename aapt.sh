#!/bin/sh
# Unpacks the AARs that Maven copied, puts their classes on the class path and compiles all
# resources with aapt into target/resources.ap_ and the R classes of Capacitor and the AARs.
# $1: Capacitor's src/main folder, given by pom.xml.
set -e
cd target
cap=$1
res="" pkgs=""
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $res \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
