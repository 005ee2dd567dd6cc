#!/usr/bin/env bash
# What the Android build tools would do: puts the AARs' classes on the class path (androidx.test's
# on the tests' only), then links the app's resources with theirs by Debian's aapt against
# Android 10's framework-res.apk, giving the resource APK and the libraries' R classes.
set -euo pipefail
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    into=classes
    [[ $dir == */monitor ]] && into=test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/$into"
    [ -d "$dir/res" ] || continue
    # android:lStar is API 31, which the framework that aapt links against (API 29) lacks; and
    # this aapt reads an id only in its older form.
    [ -f "$dir/res/values/values.xml" ] && sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' "$dir/res/values/values.xml"
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java stays the app's R class.
rm "$target/generated-sources/r/net/renvezo/simejiclean/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPERTIES
