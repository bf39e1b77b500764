#!/usr/bin/env bash
# Resources for the build: each AAR's classes go onto the classpath (target/classes, or
# target/test-classes for test-only AARs), each AAR's res/ and src/main/res are compiled by aapt2
# and linked against the framework into target/resources.ap_, with an R class for atws.app and for
# every library package (compiled into target/classes); Robolectric reads the result through test_config.properties.
set -euo pipefail
T=$1; B=$2; FW=$3
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
packages=()
flats=()
for dir in aars aars-test; do
  [ -d "$T/$dir" ] || continue
  out="$T/classes"; [ "$dir" = aars-test ] && out="$T/test-classes"
  for aar in "$T/$dir"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    [ "$dir" = aars-test ] && [ -e "$T/aars/$name.aar" ] && continue
    d="$T/aar/$name"
    if [ ! -e "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qo "$aar" -d "$d"
      for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$out"
      done
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$T/flat/$name.zip"
      fi
      touch "$d/.done"
    fi
    if [ -s "$d/R.txt" ] || [ -e "$T/flat/$name.zip" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    [ -e "$T/flat/$name.zip" ] && flats+=(-R "$T/flat/$name.zip")
  done
done
rm -f "$T/flat/app.zip"
aapt2 compile --dir "$B/src/main/res" -o "$T/flat/app.zip"
stable=()
[ -e "$B/src/main/stable-ids.txt" ] && stable=(--stable-ids "$B/src/main/stable-ids.txt")
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" \
  --java "$T/generated-sources/r" --auto-add-overlay --no-version-vectors \
  ${extra:+--extra-packages "$extra"} "${stable[@]}" "${flats[@]}" -R "$T/flat/app.zip"
# R classes are compiled here once per change, so that kotlinc and javac need not parse them
sum=$(cat $(find "$T/generated-sources/r" -name '*.java' | sort) | md5sum)
if [ "$sum" != "$(cat "$T/r.md5" 2>/dev/null)" ]; then
  javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')
  echo "$sum" > "$T/r.md5"
fi
mkdir -p "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=atws.app
PROPS
