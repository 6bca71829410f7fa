#!/usr/bin/env bash
# Run by Maven (generate-sources): links the app's and the AARs' resources with aapt into R.java
# and the resources APK that Robolectric loads, merges the AARs' classes into one jar for the
# class path, and tells Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
aars=$target/aars
rm -rf "$aars"
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$aars/$name" && (cd "$aars/$name" && jar xf "../../../$aar")
done

# <id name="x"/> (savedstate, lifecycle 2.3) is not read by this aapt: write it as an item
for f in "$aars"/*/res/values/values.xml; do
    sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' "$f"
done

res_args=() packages=()
for aar in "$aars"/*/; do
    [ -d "$aar/res" ] && res_args+=(-S "${aar%/}/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_" -A src/main/assets

rm -rf "$target/aar-classes" && mkdir -p "$target/aar-classes"
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/aar-classes" && jar xf "../../$jar")
done
# the .kotlin_module files stay in META-INF: Kotlin finds top-level functions by them
rm -f "$target/aar-classes/META-INF/MANIFEST.MF"
jar cf "$target/aar-classes.jar" -C "$target/aar-classes" .

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=au.com.minofen.fishesofthemaldives
PROPS
