#!/usr/bin/env bash
# Links the app's, the engine stand-in's and the AARs' resources with Debian's aapt: writes R for
# dev.cytedex.vpn and every library package (androidx.cardview keeps the first commit's R.java),
# the resource apk and the test_config.properties that Robolectric reads. Also puts each AAR's
# classes.jar into target/classes, since Maven puts no AAR on a class path.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S stubs/openvpn/res)
packages=de.blinkt.openvpn
for file in "$t"/aars/*.aar; do
  aar=${file%.aar}
  mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
  [ -f "$aar/classes.jar" ] && (cd "$t/classes" && jar xf "../aars/$(basename "$aar")/classes.jar")
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != androidx.cardview ] && packages+=":$pkg"
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=dev.cytedex.vpn
PROPS
