#!/usr/bin/env bash
# Unpacks each AAR (classes into target/classes, res/ aside) and has Debian's aapt make R for the app and each AAR.
set -e
shopt -s nullglob
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/r
RES=(-S src/main/res)
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  [ -d "$dir/libs" ] && for j in "$dir"/libs/*.jar; do unzip -q -o "$j" -d $T/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" -F $T/resources.ap_
