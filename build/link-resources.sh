#!/usr/bin/env bash
# Puts each AAR's classes on the class path and links the resources with Debian's aapt: the app's
# first, then Capacitor's, then each AAR's. Writes R classes for Capacitor's package and for each
# AAR package with an R.txt; ru.evrito.app and androidx.viewpager keep their own R.java.
set -euo pipefail
aars=target/aar
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt1 does not read <id name="..."/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ "$package" != androidx.viewpager ]; then packages+=":$package"; fi
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A node_modules/@capacitor/android/capacitor/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F target/resources.ap_
rm "$gen/ru/evrito/app/R.java"
