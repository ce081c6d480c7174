#!/usr/bin/env bash
# Joins the AARs that copy-dependencies left in target/aars to the build: their classes go into
# target/classes (seen by javac and surefire alike), their res/ are linked by aapt beside the app's,
# which writes R.java for the app and for each AAR package and the resource package that
# Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen
mkdir -p $T/aar-classes $T/aar $T/gen $T/classes $T/no-sources $T/test-classes/com/android/tools
res_args=()
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qo "$jar" -d $T/aar-classes -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/gen -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) -I $FRAMEWORK \
  ${extra:+--extra-packages "$extra"} -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ixlevan.android
PROPS
cp -r $T/aar-classes/. $T/classes/
