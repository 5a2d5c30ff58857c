#!/bin/bash
# Android build step for Maven: unpacks the library AARs that maven-dependency-plugin copied,
# puts their classes on the class path, and makes R and the resource apk with Debian's aapt.
# Robolectric finds the apk through com/android/tools/test_config.properties.
set -e
out=$1
cd "$(dirname "$0")"
res=(-S src/main/res)
packages=()
for aar in "$out"/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p "$out/generated-sources/r" "$out/classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"
cat > "$out/classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_merged_resources=$PWD/src/main/res
android_resource_apk=$out/resources.ap_
android_custom_package=fenrinix.fastchat
END
