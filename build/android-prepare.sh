#!/usr/bin/env bash
# Puts the AAR dependencies on Maven's class paths and makes R with Debian's aapt.
# Called by Maven (generate-sources) with the framework-res.apk path; runs in the project root.
set -euo pipefail
FRAMEWORK_RES=$1
T=target
mkdir -p $T/assets $T/classes $T/test-classes/com/android/tools $T/aar-x $T/generated-sources/r $T/stub

unpack() { # $1 = aar, $2 = class output folder
  local d=$T/aar-x/$(basename "$1" .aar)
  if [ ! -e "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    if [ -d "$d/res" ]; then
      # aapt 1 rejects some newer forms: bare <id/> items, format= on android: attributes and
      # forward @id/ references
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
        's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:)/<attr $1/g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$d/.done"
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null; done
  return 0
}

RES_ARGS=(-S src/main/res)
PKGS=()
for aar in $T/aars/main/*.aar; do
  unpack "$aar" $T/classes
  d=$T/aar-x/$(basename "$aar" .aar)
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_ARGS+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aars/test/*.aar; do
  [ -e "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK_RES" "${RES_ARGS[@]}" --extra-packages "$EXTRA" \
  -J $T/generated-sources/r -F $T/resources.ap_ 2>&1 | grep -v "warning" || true
[ -f $T/generated-sources/r/hu/welbetix/legendrally/R.java ] || { echo "aapt failed"; exit 1; }

ROOT=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/$T/assets
android_resource_apk=$ROOT/$T/resources.ap_
android_custom_package=hu.welbetix.legendrally
PROPS

# The backend stand-in (stubs/): the app's host names point at this machine and its
# self-signed certificate is trusted by the test JVM.
HOSTS="rally.example rally-backend.example api.example api.backend.example rally-api.example media.example"
echo "127.0.0.1 $HOSTS" > $T/stub/hosts
if [ ! -f $T/stub/keystore.p12 ]; then
  SAN=$(printf 'dns:%s,' $HOSTS); SAN=${SAN%,}
  keytool -genkeypair -alias rally -keyalg RSA -keysize 2048 -validity 3650 -dname CN=rally.example \
    -ext SAN=$SAN -storetype PKCS12 -keystore $T/stub/keystore.p12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias rally -keystore $T/stub/keystore.p12 -storepass changeit -file $T/stub/rally.crt >/dev/null 2>&1
  keytool -importcert -noprompt -alias rally -file $T/stub/rally.crt -storetype PKCS12 \
    -keystore $T/stub/truststore.p12 -storepass changeit >/dev/null 2>&1
fi
