#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the support library AARs' classes onto the class
# paths, then lets Debian's aapt make R for the app and the support packages with resources, and
# the compiled resources that Robolectric reads through test_config.properties.
set -euo pipefail
cd target
mkdir -p classes test-classes/com/android/tools generated-sources/r
for dir in aars test-aars; do
    out=classes
    [ "$dir" = test-aars ] && out=test-classes
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        folder="${aar%.aar}"
        rm -rf "$folder" && unzip -q -o "$aar" -d "$folder"
        for jar in "$folder"/classes.jar "$folder"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$out"; fi
        done
    done
done
res() { echo "-S aars/com.android.support.$1-28.0.0/res"; }
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res \
    $(res appcompat-v7) $(res recyclerview-v7) $(res coordinatorlayout) $(res support-media-compat) $(res support-compat) \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
    -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
    > test-classes/com/android/tools/test_config.properties
