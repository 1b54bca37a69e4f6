#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes (as an APK holds its libraries' classes),
# links the app's and the AARs' resources with aapt2 into target/aar/app.ap_ and the R classes,
# and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
aar=target/aar
mkdir -p target/classes target/generated-sources/r target/test-classes/com/android/tools
packages=()
for f in $aar/*.aar; do
  d=${f%.aar}
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  [ "$d" = $aar/test-monitor ] && continue
  unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ] && [ -s "$d/R.txt" ]; then
    [ -f "$d.flata" ] || aapt2 compile --dir "$d/res" -o "$d.flata"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o $aar/app.zip
aapt2 link -o $aar/app.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay \
  --java target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  $aar/*.flata -R $aar/app.zip
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$aar/app.ap_
android_custom_package=com.tallerex.meditation
PROPS
