#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) in target/: unpacks each AAR that
# maven-dependency-plugin copied into target/aar, puts its classes into target/classes,
# and has Debian's aapt make R for the app and every AAR from their resources together.
# Arguments: the project's root, the framework-res.apk to link against, R's output folder.
set -e
base=$1; framework=$2; rdir=$3
rm -rf aar-x "$rdir"
mkdir -p aar-x classes "$rdir" test-classes/com/android/tools
res=(); packages=
for f in aar/*.aar; do
  x=aar-x/$(basename "$f" .aar)
  unzip -qo "$f" -d "$x"
  if [ -f "$x/classes.jar" ]; then unzip -qo "$x/classes.jar" -d classes -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$x/res" 2>/dev/null)" ]; then res+=(-S "$x/res"); fi
  if [ -s "$x/R.txt" ]; then
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" -J "$rdir" --extra-packages "${packages#:}" -F resources.ap_
# Robolectric finds the app's manifest and resources through this file on the test class path.
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.fentavik.apkx\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
