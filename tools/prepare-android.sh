#!/usr/bin/env bash
# Does the part of an Android build that Maven lacks, for the Robolectric runs:
# - puts the classes of each AAR on the class paths (target/classes, target/test-classes);
# - gives the AARs' own R classes real ids: their ids, bools and strings are linked with the app's
#   res/ by aapt, which also packages the manifest and assets/ into target/app.ap_;
# - makes the certificate, trust store and hosts file that reach the account server's stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/aar-res/values $T/aar-res/values-v23 $T/r $T/unpacked
rm -rf $T/r/*

unpack() { # aar, destination of its classes
  local dir=$T/unpacked/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$2"
  done
  return 0
}

packages=()
for values in values values-v23; do echo '<resources>' > $T/aar-res/$values/aar.xml; done
for aar in $T/aar/main/*.aar; do
  unpack "$aar" $T/classes
  dir=$T/unpacked/$(basename "$aar" .aar)
  [ -s "$dir/R.txt" ] || continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  sed -n 's/^int id \(.*\) .*/  <item type="id" name="\1"\/>/p' "$dir/R.txt" >> $T/aar-res/values/aar.xml
  for values in values values-v23; do
    cat "$dir/res/$values/"*.xml 2>/dev/null | grep -E '^\s*<(bool|string|integer|dimen|color) name="[^"]*"[^>]*>[^<]*</(bool|string|integer|dimen|color)>' >> $T/aar-res/$values/aar.xml || true
  done
done
for values in values values-v23; do echo '</resources>' >> $T/aar-res/$values/aar.xml; done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/test-classes; done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-res -A src/main/assets \
  -I $FRAMEWORK -F $T/app.ap_ -m -J $T/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/.../R.java; public.xml gives its resources the same ids.
rm $T/r/io/tortevia/mobility/bridge/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=io.tortevia.mobility.bridge
EOF

printf '127.0.0.1 localhost\n127.0.0.1 health-portal.example\n' > $T/hosts
if [ ! -f $T/trust.p12 ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -dname CN=health-portal.example \
    -ext SAN=dns:health-portal.example -storetype PKCS12 -keystore $T/portal.p12 -storepass changeit -noprompt
  keytool -exportcert -alias portal -keystore $T/portal.p12 -storepass changeit -file $T/portal.cer
  keytool -importcert -alias portal -file $T/portal.cer -storetype PKCS12 -keystore $T/trust.p12 -storepass changeit -noprompt
fi
