#!/usr/bin/env bash
# Does the Android build's resource step with Debian's aapt: unpacks the AARs that pom.xml copies,
# puts their classes on the class path (target/classes), links the app's res with Capacitor's and
# theirs into target/resources.ap_ (assets included), writes the R class of each library package,
# and points Robolectric at the manifest and the linked resources.
# Usage (from pom.xml): link-resources.sh AAR_DIR CAPACITOR_MAIN_DIR TARGET_DIR
set -euo pipefail
aars=$1 capacitor=$2 target=$3
app=$(cd "$(dirname "$0")" && pwd)/src/main
# Capacitor's Android library comes from the npm registry, as package.json and its lock file name it.
if [ ! -d "$capacitor" ]; then (cd "$app/../.." && npm ci --no-audit --no-fund); fi
gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
libraries=() packages=com.getcapacitor.android
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then
        # Android 10's aapt reads no <id name="x"/>, and its framework-res knows no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        libraries+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m -J "$gen" -M "$app/AndroidManifest.xml" -S "$app/res" -S "$capacitor/res" "${libraries[@]}" \
    -A "$capacitor/assets" --auto-add-overlay --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
# The app's own R is the committed src/main/java/ru/lanvolio/app/R.java.
rm "$gen/ru/lanvolio/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.lanvolio.app
PROPERTIES
