#!/usr/bin/env bash
# Generate-sources step: unpacks the support library AARs onto the class path and lets aapt
# build R for com.js.kamobil and the support packages, plus the resource APK Robolectric reads.
set -e
target=$1; args=() pkgs=()
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for a in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
done
for d in "$target"/aars/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -s "$d/R.txt" ] && pkgs+=("$pkg")
  [ -f "$d/classes.jar" ] && (cd "$target/classes" && jar xf "$d/classes.jar")
done
for d in "$target"/test-aars/*/; do
  [ -f "$d/classes.jar" ] && (cd "$target/test-classes" && jar xf "$d/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=com.js.kamobil\n' \
  "$target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" \
  > "$target/test-classes/com/android/tools/test_config.properties"
