#!/usr/bin/env bash
# Stands in for the Android Gradle plugin's resource and library steps (run by Maven in
# generate-sources, from the project root):
#   - unpacks each AAR that dependency:copy left in target/aar, and puts its classes beside the
#     app's own in target/classes, as an APK build would;
#   - rewrites the three aapt2-only forms in the unpacked resources (never in the registry's
#     files) so that Debian's aapt (v1) reads them;
#   - runs aapt once over the app's res/ and every library's, writing R.java for the app and for
#     each library package, and the resource apk;
#   - tells Robolectric where the manifest and that apk are (test_config.properties).
set -euo pipefail

target=${1:-target}
aars=$target/aars
classes=$target/classes
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$aars" "$gen"
mkdir -p "$aars" "$classes" "$gen" "$target/test-classes/com/android/tools"

res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
            s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:)/$1$2/g;
            s/(<attr\b[^>]*?name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
        ' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        res_args+=(-S "$dir/res")
    fi
done

rm -f "$classes/META-INF/MANIFEST.MF"

# The test-only AARs (target/aar/test) give their classes to the test class path alone.
for aar in "$target"/aar/test/*.aar; do
    [ -f "$aar" ] && unzip -q -o "$aar" classes.jar -d "$target/aar/test/$(basename "$aar" .aar)"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.ixvatia' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.ixvatia
EOF
