#!/usr/bin/env bash
# Build glue run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied into
# target/aars, compiles the app's resources with Debian's aapt into R classes and the resource APK
# that Robolectric reads, and writes Robolectric's test_config.properties.
set -euo pipefail
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/r
res=(-S src/main/res)
pkgs=com.fenvino.base
for kind in main test; do
    out=$t/classes
    [ $kind = test ] && out=$t/test-classes
    for aar in $t/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/$(basename "$aar" .aar)
        [ -d "$d" ] || unzip -qo "$aar" -d "$d"
        [ ! -f "$d/classes.jar" ] || unzip -qou "$d/classes.jar" -d $out
        if [ $kind = main ]; then
            [ ! -d "$d/res" ] || res+=(-S "$d/res")
            p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
            [ -z "$p" ] || pkgs="$pkgs:$p"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/r --extra-packages "$pkgs" -F $t/resources.ap_
# aapt rewrites every R.java; copy only changed ones so the compiler need not start over
(cd $t/r && find . -name R.java) | while read -r f; do
    cmp -s "$t/r/$f" "$t/generated-sources/r/$f" || { mkdir -p "$(dirname "$t/generated-sources/r/$f")"; cp "$t/r/$f" "$t/generated-sources/r/$f"; }
done
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.fenvino
PROPS
