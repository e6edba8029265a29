#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) onto the class path and makes R and the resources apk with Debian's aapt.
# Usage: build/aapt.sh <basedir> <framework-res.apk> [<build directory>]
set -euo pipefail
base=$1; fwres=$2; t=${3:-$base/target}
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
# the cast companion library's R (its stand-in is in stubs/lib) shares the app's ids too
res=(-S "$base/src/main/res"); pkgs=com.renvolia.framework:com.google.android.libraries.cast.companionlibrary
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-aar-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
      if [ -d "$d/res" ]; then
        # Old aapt: ids declared as <id/>, formats on android: attributes, @id/ before its declaration, android:lStar (API 31) unknown to API 29 (an own attribute keeps its R field name).
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      fi
    fi
    [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d "$dest" || [ $? = 11 ]; }
    for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$dest"; done
    if [ $scope = main ] && [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fwres" "${res[@]}" "${assets[@]}" \
  --extra-packages "$pkgs" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bratebex.listen
PROPS
