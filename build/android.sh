#!/usr/bin/env bash
# Makes R, BuildConfig and the resource APK with Debian's aapt, and puts the AARs' classes on the
# class path (Maven has no AAR support). Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
mkdir -p $T/aar $GEN/com/norvaria/app $T/classes $T/test-classes/com/android/tools

unpack() { # aar, classes dir
  local d=$T/aar/$(basename "$1" .aar)
  if [ ! -d "$d" ]; then
    unzip -q -o "$1" -d "$d"
    # aapt v1 does not read aapt2's <id name="x"/>
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' {} +
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  return 0
}

res=(); packages=()
for aar in $T/aars/app/*.aar; do
  unpack "$aar" $T/classes
  d=$T/aar/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
for aar in $T/aars/test/*.aar; do unpack "$aar" $T/test-classes; done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I $FRAMEWORK -S src/main/res "${res[@]}" --custom-package com.norvaria.app \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $GEN -F $T/resources.ap_

cat > $GEN/com/norvaria/app/BuildConfig.java <<JAVA
package com.norvaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.norvaria.app";
}
JAVA

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.norvaria.app
PROPS
