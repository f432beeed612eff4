#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml in generate-sources, with target/ as $1):
# unpacks the AARs onto the class paths, runs Debian's aapt over the app's res/ and the
# libraries' res/, adds their R classes to the sources, and tells Robolectric where the app is.
set -euo pipefail
T=$(cd "$1" && pwd); top=$(pwd)
x=$T/aar-x; gen=$T/gen-r
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$x"
res=(); pkgs=()
for a in "$T"/aar/all/*.aar; do
  n=$(basename "$a" .aar); d=$x/$n
  [ -f "$T/aar/main/$n.aar" ] && dest=$T/classes || dest=$T/test-classes
  if [ ! -d "$d" ]; then
    mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
    # aapt 1 reads neither the <id name=/> shorthand nor API 31's android:lStar.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e 's/android:lStar/android_lStar/g' {} + 2>/dev/null || true
    if grep -rqs 'android_lStar' "$d/res"; then
      mkdir -p "$d/res/values"; echo '<resources><attr name="android_lStar" format="float"/></resources>' > "$d/res/values/lstar.xml"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$dest" && unzip -qo "$j" || [ $? = 11 ]); done
  fi
  if [ "$dest" = "$T/classes" ]; then
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f "$gen/com/calvetor/np2900w/R.java"   # the app's R is the shipped src/main/java/.../R.java
cp -r "$gen"/. "$T/src-main/"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.calvetor.np2900w
P
