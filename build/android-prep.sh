#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs (Debian's aapt),
# making R and the resource apk that Robolectric reads. Called by the pom in generate-sources.
set -euo pipefail
target=${1:-target}
base=$(pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aar"

unpack() { # aar folder, classes folder; prints the AAR's res folder where it has one
    local aar=$1 out=$2 dir
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        # transitionseverywhere carries its own copies of android.util classes: the framework's stay
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*' 'android/util/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then echo "$dir/res"; fi
}

res_args=()
for aar in "$target"/aars/main/*.aar; do
    res=$(unpack "$aar" "$target/classes")
    [ -n "$res" ] && res_args+=(-S "$res")
done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$target/test-classes" >/dev/null
done

aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.transitionseverywhere \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(readlink -f "$target/resources.ap_")
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=antivirus.mobilesecurity.antivirusfree.antivirusandroid
PROPS
