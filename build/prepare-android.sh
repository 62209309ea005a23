#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aars on the class path and links the app's
# resources with Debian's aapt2, for the compilers and for Robolectric's binary resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res-flat $T/generated-sources/r
mkdir -p $T/aar $T/res-flat $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
links=()
packages=()
for aar in $T/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    [ "$scope" = test ] && classes=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        # framework-res.apk is API 29: leave out the folders qualified v31 and up
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        aapt2 compile --dir "$dir/res" -o "$T/res-flat/$(basename "$dir").zip"
        links+=(-R "$T/res-flat/$(basename "$dir").zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link -o $T/res.ap_ --manifest src/main/AndroidManifest.xml -A src/main/assets -I $FRAMEWORK \
    --auto-add-overlay "${links[@]}" -R $T/res-flat/app.zip \
    --java $T/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R.java stays in src/main/java
rm $T/generated-sources/r/com/pelvidor/trf/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/res.ap_
android_custom_package=com.pelvidor.trf
PROPERTIES
