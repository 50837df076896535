#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks each AAR that
# maven-dependency-plugin copied to <target>/aars, puts their classes on the class paths
# (<target>/classes) and makes the R classes with Debian's aapt (v1) into
# <target>/generated-sources/r and the resource table <target>/resources.ap_.
set -euo pipefail
target=$1
framework=$2
aars=$target/aar
gen=$target/generated-sources/r
stamp=$target/aar.stamp
mkdir -p "$target/classes" "$gen"

if [ ! -f "$stamp" ] || [ -n "$(find "$target/aars" -newer "$stamp" -name '*.aar' | head -1)" ] \
   || [ -n "$(find src/main/AndroidManifest.xml -newer "$stamp" | head -1)" ]; then
  rm -rf "$aars"
  mkdir -p "$aars"
  for f in "$target"/aars/*.aar; do
    d=$aars/$(basename "$f" .aar)
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes"; fi
    done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31)
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  done
  res_args=()
  [ -d src/main/res ] && res_args+=(-S src/main/res)
  packages=()
  for d in "$aars"/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      res_args+=(-S "$d/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  rm -rf "$gen"; mkdir -p "$gen"
  aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -I "$framework" \
    -F "$target/resources.ap_" "${res_args[@]}" --extra-packages "$extra"
  touch "$stamp"
fi
