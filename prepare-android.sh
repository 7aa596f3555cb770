#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: puts their classes on the
# class path and links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/resources.apk, with the library R classes in target/generated-sources/r. Robolectric finds
# the manifest and that apk through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar/x $T/lstar
mkdir -p $T/aar/x $T/lstar/res/values $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
pkgs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  # The AARs that Robolectric brings (androidx.test) go on the test class path only.
  case $name in monitor-*|espresso-*) classes=$T/test-classes ;; *) classes=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 reads <item type="id" name="x"/> but not <id name="x"/>.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# androidx.core declares android:lStar (API 31), which Debian's API 29 framework lacks: a package
# "android" of that one attribute, at its real id, is linked against too.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $T/lstar/res/values/lstar.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

# The app's R stays the hand-written src/main/java/com/beltatia/app/R.java (res/values/public.xml
# pins its ids); aapt writes Capacitor's R and each library's.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $CAP/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk \
  -J $T/generated-sources/r --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.apk \
  2> >(grep -v 'ResourceType W' >&2)

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.beltatia.app
PROPS
