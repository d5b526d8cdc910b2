#!/bin/bash
# Links the app's resources with those of the AAR libraries: writes R classes for the app, the
# viewer library (jp.co.dalvozo.library) and each AAR package, puts the libraries' classes beside
# the app's, and leaves a resource APK and test_config.properties for Robolectric.
set -euo pipefail
t=${1:-target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res) pkgs=(jp.co.dalvozo.library)
for f in $t/aar/*.aar; do
  a=$t/aar/$(basename "$f" .aar); mkdir -p "$a" && unzip -qo "$f" -d "$a"
  [ -f "$a/classes.jar" ] && { unzip -qqo "$a/classes.jar" -x 'META-INF/*' -d $t/classes || [ $? = 11 ]; }
  [ -d "$a/res" ] && res+=(-S "$a/res") && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(realpath $t)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
P
