#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after the AARs were unpacked to target/aars.
# usage: aapt.sh <target-dir> <app-package> <framework-res.apk>
#  - unpacks every AAR's classes.jar (+ libs/*.jar) into target/aar-classes (test-only AARs: target/test-aar-classes)
#  - runs aapt over src/main/res + every AAR's res/ -> R.java for the app AND each library package, resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric's binary-resources mode
set -euo pipefail
T=$1; PKG=$2; FW=$3
BASE=$(cd "$(dirname "$0")/.." && pwd)
MANIFEST=$BASE/src/main/AndroidManifest.xml
GEN=$T/generated-sources/r
CFG=$T/generated-test-resources/robolectric/com/android/tools
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk not found at $FW" >&2; exit 1; }

rm -rf "$GEN" "$T/aars" "$T/aar-classes" "$T/test-aar-classes"; mkdir -p "$GEN" "$T/aar-classes" "$T/test-aar-classes" "$CFG"
res_args=(-S "$BASE/src/main/res")
extra=()
for aar in "$T"/aar-files/main/*.aar; do
  d=$T/aars/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 does not know the <id name=".."/> shorthand (aapt2 only)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && extra+=("$p")
  fi
done
# test-only AARs (androidx.test:monitor ...): classes only
for aar in "$T"/aar-files/test/*.aar; do
  d=$T/aars/test/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/test-aar-classes"
  done
done

extra_csv=$(IFS=:; echo "${extra[*]}")
echo "aapt: ${#extra[@]} library packages: $extra_csv"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${res_args[@]}" \
  --extra-packages "$extra_csv" \
  -J "$GEN" -F "$T/resources.ap_"

cat > "$CFG/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
