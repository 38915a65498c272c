#!/bin/bash
# Run by the pom: unpacks the androidx AARs into the class paths and compiles the app's, Capacitor's and
# their resources with Debian's aapt into one package for Robolectric, plus the libraries' R classes.
set -e
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  d=${aar%.aar}
  rm -rf $d && unzip -qo $aar -d $d
  classes=$t/classes && [[ $aar == */aar-test/* ]] && classes=$t/test-classes
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $classes -x 'META-INF/*'
  [ -f $d/res/values/values.xml ] || continue
  # aapt v1 knows neither <id name=".."/> nor API 29's missing android:lStar (kept as a local attr).
  sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
    -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' $d/res/values/values.xml
  res+=(-S $d/res)
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
rm -rf $t/r && mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A src/main/assets -A $cap/assets --extra-packages $pkgs -m -J $t/r -F $t/resources.ap_
# The app's own R is the committed one.
rm -r $t/r/com/garrevik
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" "android_resource_apk=$t/resources.ap_" \
  android_custom_package=com.garrevik.pad > $t/test-classes/com/android/tools/test_config.properties
