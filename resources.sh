#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes and links the resources with Debian's aapt:
# R classes for the packages that src/main/java has none for, and the apk that Robolectric reads.
set -e
capacitor=$1
cd target
res=() packages=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d classes
  done
  [ -d "$dir/res" ] || continue
  # aapt 1 knows neither <id> in values nor android:lStar (API 31).
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
  res+=(-S "$dir/res")
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ -f "../src/main/java/${package//.//}/R.java" ] || packages+=("$package")
done
rm -rf assets && mkdir -p assets generated-sources/r classes/com/android/tools
cp -r ../src/main/assets/. "$capacitor"/assets/. assets
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -S "$capacitor/res" "${res[@]}" -A assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
echo "android_resource_apk=$PWD/resources.ap_" > classes/com/android/tools/test_config.properties
