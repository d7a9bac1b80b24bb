#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AndroidX AARs that dependency:copy-dependencies laid in
# target/aar/{main,test}, puts their classes on the main and test class paths and links the app's resources
# with the libraries' by Debian's aapt into target/app.ap_ (for Robolectric) and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar/x" "$t/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/r"
res=() packages=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in "$t"/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    [ $scope = test ] && [ -e "$t/aar/main/$name.aar" ] && continue
    dir=$t/aar/x/$name
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
      # aapt v1 takes no <id name="x"/> among values
      sed -i 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' "$dir"/res/values*/*.xml 2>/dev/null || true
      res+=(-S "$dir/res")
      packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
# aapt v1 takes only ASCII class names; Robolectric reads src/main/AndroidManifest.xml itself, so aapt links
# against a copy whose own (Cyrillic) class names are replaced
sed 's/android:name="\.[^"]*"/android:name=".Own"/' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
# androidx.core's colour lists use android:lStar (API 31), which the API 29 framework here lacks: a second
# framework package declares it with its real id
mkdir -p "$t/lstar/res/values"
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"
if ! aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M "$t/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" -J "$t/r" -F "$t/app.ap_" -S src/main/res "${res[@]}" \
    > "$t/aapt.log" 2>&1; then
  cat "$t/aapt.log"; exit 1
fi
# the checked-in R.java holds the app's own ids (pinned by res/values/public.xml)
rm "$t/r/ru/zenvonex/prohodnaya/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.zenvonex.prohodnaya
PROPS
