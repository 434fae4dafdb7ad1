#!/bin/bash
# Unpacks the AARs that Maven copied under target/aar-files, puts their classes where the
# compilers and Surefire look (target/classes, target/test-classes), and runs Debian's aapt over
# the app's and the libraries' resources: R for every package, and the resource apk.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
for kind in main test; do
  out="$target/classes"
  [ "$kind" = test ] && out="$target/test-classes"
  for f in "$target"/aar-files/$kind/*.aar; do
    [ -e "$f" ] || continue
    d="$target/aar/$kind/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$out"
    done
  done
done
# aapt 10 does not take the <id name="x"/> shorthand
sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$target"/aar/*/*/res/values/values.xml
resources=()
packages=()
for d in "$target"/aar/main/*; do
  [ -d "$d/res" ] && resources+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
