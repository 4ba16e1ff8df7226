#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the build (exec plugin) after the AARs
# are copied to target/aar: their classes go onto the class paths, aapt compiles the resources into
# target/resources.ap_ and writes each library's R, and the files the site stand-in is reached by
# (hosts file, TLS key and certificate) are made.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar/unpacked" "$t/classes/com/android/tools" "$t/generated-sources/r"

res=() packages=()
for aar in "$t"/aar/*.aar; do
    dir="$t/aar/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$t/resources.ap_" -J "$t/generated-sources/r" --extra-packages "$extra"
# The app's own R is the committed one.
rm "$t/generated-sources/r/fr/wellerex/tracergps/R.java"

cat > "$t/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=fr.wellerex.tracergps
EOF

# The site's hosts resolve to this machine, where the stand-in answers with a certificate for them.
printf '127.0.0.1 site.example fleetmap.example tracer.fleetmap.example\n' > "$t/hosts"
if [ ! -f "$t/site.p12" ]; then
    keytool -genkeypair -keystore "$t/site.p12" -storetype PKCS12 -storepass changeit -alias site \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=site.example \
        -ext SAN=dns:site.example,dns:fleetmap.example,dns:tracer.fleetmap.example >/dev/null 2>&1
fi
