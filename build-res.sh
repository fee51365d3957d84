#!/usr/bin/env bash
# Installs Debian's aapt and android-framework-res when they are missing (apt-get, as root).
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied the
# AARs to target/aars/<scope>/*.aar.
# 1) unpacks each AAR; its classes.jar goes to target/classes (compile scope) or
#    target/test-classes (test scope, e.g. androidx.test:monitor pulled in by Robolectric)
# 2) aapt: R.java for the app and for every compile-scope AAR package, plus the binary resource apk
# 3) writes Robolectric's build-system config (com/android/tools/test_config.properties)
set -euo pipefail
cd "$(dirname "$0")"
base=$PWD
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi

mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=() pkgs=()
for f in "$t"/aars/*/*.aar; do
  aar=${f%.aar}
  rm -rf "$aar" && mkdir -p "$aar" && (cd "$aar" && jar xf "$f")
  scope=$(basename "$(dirname "$f")")
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  [ -f "$aar/classes.jar" ] && (cd "$out" && jar xf "$aar/classes.jar" && rm -rf META-INF)
  [ "$scope" = test ] && continue
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)")
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I "$framework" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" \
  -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=step.forward.volume.booster
PROPS
