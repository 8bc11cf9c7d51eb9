#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar/<scope>/.
# Unpacks each AAR: its classes go to target/classes (test AARs to target/test-classes), its res/
# is packaged by Debian's aapt with the app's and Capacitor's ($1 is Capacitor's src/main) into
# target/resources.ap_, with the library R classes in target/generated-sources/r. Writes the
# merged assets and Robolectric's test_config.properties.
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar-x" "$t/generated-sources/r" "$t/assets" "$t/classes" \
  "$t/test-classes/com/android/tools"

res=()
for aar in "$t"/aar/*/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [ "$(basename "$(dirname "$aar")")" = test ] && out=$t/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
done

# aapt 1 reads neither <id name=".."/> in values files nor android:lStar (framework-res is API 29).
find "$t/aar-x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'

cp -r "$cap/assets/." "$t/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$t/assets/"

aapt package -f --auto-add-overlay --no-version-vectors \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A "$t/assets" -F "$t/resources.ap_" \
  -J "$t/aar-x" -S src/main/res -S "$cap/res" "${res[@]}"

# This aapt writes every R to one file, so the app's R (not compiled: the committed one is) is
# copied to each library package whose classes read their own R. Core's classes read
# android:lStar's index: it gets the index of the library's own lStar.
r=$t/aar-x/R.java
sed -i -E 's#(public static (final )?int )ColorStateListItem_lStar *= *([0-9]+);#&\n\1ColorStateListItem_android_lStar=\3;#' "$r"
for pkg in com.getcapacitor.android androidx.activity androidx.car.app androidx.appcompat \
    androidx.appcompat.resources androidx.coordinatorlayout androidx.core androidx.fragment \
    androidx.lifecycle.runtime androidx.lifecycle.viewmodel androidx.media androidx.savedstate \
    androidx.startup; do
  dir=$t/generated-sources/r/${pkg//.//}
  mkdir -p "$dir"
  sed -E "s/^package .*;/package $pkg;/" "$r" > "$dir/R.java"
done

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=app.rogue.retake
PROPS
