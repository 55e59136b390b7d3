#!/usr/bin/env bash
# Build step that Maven can't do for an Android app: puts each AAR's classes on the class path, and makes
# R and the resource package (target/resources.ap_) that Robolectric loads, with Debian's aapt.
#   prepare-android.sh main                     (generate-sources)
#   prepare-android.sh test                     (generate-test-sources)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unz() { # unzip; exit 11 (a pattern matched nothing) is no error
  unzip -qo "$@" >/dev/null 2>&1 || [ $? -eq 11 ]
}

unpack_classes() { # aar, destination
  local aar=$1 dest=$2 tmp jar
  tmp=$(mktemp -d)
  unz "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unz "$jar" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' 'module-info.class' -d "$dest"; fi
  done
  rm -rf "$tmp"
}

if [ "$1" = main ]; then
  mkdir -p $T/classes
  # AARs: classes onto the class path, resources into one package
  rm -rf $T/aar-res && mkdir -p $T/aar-res $T/generated-sources/aapt
  res_args=() packages=()
  for aar in $T/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" $T/classes
    dir=$T/aar-res/$name
    unz "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir"
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  extra=$(IFS=:; echo "${packages[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res_args[@]}" \
    -I $FRAMEWORK -J $T/generated-sources/aapt --extra-packages "$extra" -F $T/resources.ap_
else
  # test-only AARs (those also in the main set are already on the class path)
  mkdir -p $T/test-classes
  for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" $T/test-classes
  done
fi
