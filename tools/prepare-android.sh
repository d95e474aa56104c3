#!/usr/bin/env bash
# Build step for the Maven build (pom.xml, generate-sources): Maven puts no AAR on a class path,
# so this unpacks each AAR's classes.jar and res/, runs Debian's aapt over the app's and the
# libraries' resources to make R for com.example and every library, and writes BuildConfig and
# Robolectric's test_config.properties.
set -euo pipefail
BUILD="$1"
BASE="$(cd "$(dirname "$0")/.." && pwd)"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$BUILD/generated-sources/android"
AARS="$BUILD/aars"
STAMP="$AARS/.stamp"
mkdir -p "$BUILD/classes" "$BUILD/test-classes" "$GEN" "$AARS/res"

unpack() { # aar, classes dir
  local aar="$1" dest="$2" name
  name="$(basename "$aar" .aar)"
  local work="$AARS/x/$name"
  rm -rf "$work"; mkdir -p "$work"
  unzip -q -o "$aar" -d "$work"
  if [ -f "$work/classes.jar" ]; then unzip -q -o "$work/classes.jar" -d "$dest"; fi
  if [ -d "$work/libs" ]; then for j in "$work"/libs/*.jar; do unzip -q -o "$j" -d "$dest"; done; fi
  # aapt reads an id only in the <item type="id"> form, and its framework has no android:lStar
  if [ -d "$work/res" ]; then
    find "$work/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
}

if [ ! -f "$STAMP" ] || [ -n "$(find "$AARS/main" "$AARS/all" -newer "$STAMP" -name '*.aar')" ]; then
  for aar in "$AARS"/main/*.aar; do unpack "$aar" "$BUILD/classes"; done
  for aar in "$AARS"/all/*.aar; do
    [ -f "$AARS/main/$(basename "$aar")" ] || unpack "$aar" "$BUILD/test-classes"
  done
  touch "$STAMP"
fi

RES_ARGS=(-S "$BASE/src/main/res")
PACKAGES=()
for work in "$AARS"/x/*; do
  [ -f "$work/AndroidManifest.xml" ] || continue
  pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)"
  if [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ]; then
    RES_ARGS+=(-S "$work/res")
    PACKAGES+=("$pkg")
  fi
done
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"

mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" -I "$FRAMEWORK" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$BUILD/resources.ap_"

mkdir -p "$GEN/com/example"
cat > "$GEN/com/example/BuildConfig.java" <<JAVA
package com.example;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.example";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
JAVA

mkdir -p "$BUILD/test-classes/com/android/tools"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$BUILD/resources.ap_
android_custom_package=com.example
PROPS
