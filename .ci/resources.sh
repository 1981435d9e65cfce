#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: unpacks the AARs that target/aar holds (classes into target/classes,
# res/ and package names to aapt), writes R for every package the code imports it from, the resource table
# target/classes/resources.ap_, and the config that tells Robolectric where the resources and manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OWN_PACKAGES=com.calbelix.mobileiq:com.pelbevia.browser:com.zenritor.network.sdk:com.gigamole.navigationtabstrip
mkdir -p target/generated-sources/r target/classes target/robo/com/android/tools target/aar-unpacked
(cd target/test-aar && unzip -oq monitor.aar classes.jar)
res_args=() packages=()
for aar in target/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=target/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -oq "$aar" -d "$dir"
    # Debian's aapt (v1) reads <id name="x"/> only as <item type="id" name="x"/>
    if [ -d "$dir/res" ]; then
      grep -rl '<id ' "$dir/res" | xargs -r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' || true
      # nor a format given again to a framework attr inside a styleable (constraintlayout's Transform)
      grep -rl 'format="[a-z|]*" name="android:' "$dir/res" | xargs -r sed -i 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g' || true
      # and finds an id that a layout names before the view that declares it only as "@+id/"
      grep -rl '"@id/' "$dir/res" --include='*.xml' | grep '/layout' | xargs -r sed -i 's#"@id/#"@+id/#g' || true
    fi
    if [ -f "$dir/classes.jar" ]; then (cd target/classes && unzip -oq "../../$dir/classes.jar" -x 'META-INF/*'); fi
  fi
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && res_args+=(-A "$dir/assets")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
extra=$OWN_PACKAGES
[ ${#packages[@]} -gt 0 ] && extra=$extra:$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" -A src/main/assets -F target/classes/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.pelbevia.hnsg\n' \
  target/classes/resources.ap_ src/main/AndroidManifest.xml > target/robo/com/android/tools/test_config.properties
