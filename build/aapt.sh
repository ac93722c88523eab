#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AAR libraries, makes R and the resource
# package with Debian's aapt, points Robolectric at them, and makes the TLS files and host mapping
# that let the tests reach the replacement servers of stubs/server under the app's own host names.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools" "$T/tls"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && find "$dir/res" -path '*values*' -name '*.xml' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$T"/aars-test/*.aar; do
  if [ ! -f "$T/aars/$(basename "$aar")" ]; then
    unzip -q -o -p "$aar" classes.jar > "$T/test-lib.jar" && unzip -q -o "$T/test-lib.jar" -d "$T/test-classes"
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.lorlafen.mobile
PROPS
if [ ! -f "$T/tls/trust.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
    -ext SAN=dns:service.example,dns:app.example,dns:chat.messenger.example \
    -keystore "$T/tls/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
  keytool -exportcert -alias stub -keystore "$T/tls/server.p12" -storepass changeit -file "$T/tls/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$T/tls/stub.cer" -keystore "$T/tls/trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 localhost service.example app.example\n127.0.0.2 chat.messenger.example\n' > "$T/tls/hosts"
