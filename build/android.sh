#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build directory. Unpacks the AARs that the
# dependency plugin copied to aars/, so that javac and Robolectric see their classes, makes R and
# the resources apk with Debian's aapt from src/main/res and every AAR's res/, writes Robolectric's
# test config, and makes the keystore that the stub server (stubs/server) and the tests share.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.syviza.beerfree
EOF

# The stub server's HTTPS certificate, for the host names the app sends and fetches backups on.
if [ ! -f "$target/stub-server.jks" ]; then
    keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=export-host.example -ext SAN=dns:export-host.example,dns:backup-service.example \
        -keystore "$target/stub-server.jks" -storepass changeit -keypass changeit
fi
