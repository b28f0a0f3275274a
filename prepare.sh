#!/usr/bin/env bash
# Run by Maven after the AARs are copied to target/aars: unpacks them, puts their classes in target/classes, makes
# R for the app and each library package and the resource apk with Debian's aapt, names them for
# Robolectric, and makes the keystore of the site stand-in (stubs/site).
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aars/*.aar; do
    a=${f%.aar}
    mkdir -p "$a" && (cd "$a" && jar xf "$f")
    if [ -f "$a/classes.jar" ]; then (cd "$t/classes" && jar xf "$a/classes.jar"); fi
    if [ -d "$a/res" ]; then
        # aapt2's short <id name="x"/> is <item type="id" name="x"/> to Debian's aapt.
        find "$a/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$a/res")
    fi
    pkgs+=("$(grep -o '\bpackage="[^"]*"' "$a/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=com.app.kabir
END
[ -f "$t/site.p12" ] || keytool -genkeypair -keystore "$t/site.p12" -storepass standin -alias site \
    -keyalg RSA -validity 3650 -dname CN=appsite.example \
    -ext san=dns:appsite.example,dns:www.appsite.example,dns:appicons.example
