#!/bin/bash
# Builds the app and runs its tests: ./build.sh [maven goals and options, default: test]
# 1. copies the AARs of aars.xml and extracts classes.jar and res/ of each to target/aar/G.A-V/
# 2. aapt (v1, Debian) compiles src/main/res with the AARs' res into R.java and target/aapt/resources.ap_,
#    which Robolectric loads (target/aapt/config/com/android/tools/test_config.properties)
# 3. mvn
set -e
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if [ ! -f target/aar/.done ]; then
  mvn -B -q -f aars.xml dependency:copy-dependencies -DincludeTypes=aar -Dmdep.prependGroupId=true \
      -DoutputDirectory="$PWD/target/aar-files"
  for f in target/aar-files/*.aar; do
    d=target/aar/$(basename "$f" .aar)
    mkdir -p "$d" && (cd "$d" && unzip -qo "../../../$f" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  done
  # aapt v1 knows no <id name=".."/> tag (same meaning as <item type="id">)
  grep -rlE '<id\s+name=' target/aar/*/res/values* 2>/dev/null | xargs -r perl -pi -e 's#<id\s+name="([^"]+)"\s*/>#<item name="$1" type="id"/>#g'
  touch target/aar/.done
fi
res=(); pkgs=()
for d in target/aar/*/; do
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res"); pkgs+=("$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
gen=target/generated-sources/aapt; cfg=target/aapt/config/com/android/tools
rm -rf "$gen" && mkdir -p "$gen" "$cfg"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I "$FRAMEWORK" -F target/aapt/resources.ap_
cat > "$cfg/test_config.properties" <<P
android_resource_apk=$PWD/target/aapt/resources.ap_
android_custom_package=com.sylanix.apps.ludoorg
P
mvn -B "${@:-test}"
