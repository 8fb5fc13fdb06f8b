#!/usr/bin/env bash
# Called by the pom in initialize: unpacks the AARs it copied, puts their classes on the class path,
# rewrites the few resource forms that Debian's aapt v1 rejects, and links the app's resources with
# theirs into R sources and the .ap_ that Robolectric loads.
set -euo pipefail
target=$1
cd "$(dirname "$0")/.."
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  case $aar in */test-aars/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
done
find "$target/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
  -e 's#<dimen name="([^"]+)">([^<]*%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
find "$target/aar" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
# aapt links against android-all 14's framework resources: Debian's framework-res (API 29) lacks
# android:lStar and the system colours that these AARs name.
rm -rf "$target/platform/res" && mkdir -p "$target/platform/res"
unzip -qo "$target"/platform/android-all-*.jar resources.arsc AndroidManifest.xml -d "$target/platform/res"
(cd "$target/platform/res" && jar cfM ../android.apk resources.arsc AndroidManifest.xml)
res=() packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$target/platform/android.apk" \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/app.ap_"
