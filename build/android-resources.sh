#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and makes R with Debian's aapt.
# Args: <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/aar" "$target/generated-sources/r"
res_args=()
packages=()
for scope in compile runtime provided test; do
  dir="$target/aars/$scope"
  [ -d "$dir" ] || continue
  out="$target/classes"
  [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$dir"/*.aar; do
    name=$(basename "$aar" .aar)
    x="$target/aar/$name"
    if [ ! -d "$x" ]; then
      mkdir -p "$x"
      unzip -q -o "$aar" -d "$x"
    fi
    [ -f "$x/classes.jar" ] && unzip -q -n "$x/classes.jar" -d "$out"
    for jar in "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -n "$jar" -d "$out"
    done
    if [ "$scope" != test ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res_args+=(-S "$x/res")
      packages+=("$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the project keeps its own com.belrinia.Manifest (permission names); aapt's copy would clash
rm -f "$target/generated-sources/r/com/belrinia/Manifest.java"
