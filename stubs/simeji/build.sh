#!/usr/bin/env bash
# Builds the Simeji stand-in's APK as the keyboard ships: "resources" links its manifest and
# layouts with aapt (which gives the R class that its code is compiled with), "dex" adds its
# compiled classes as classes.dex, made by D8.
set -euo pipefail
out=target/simeji
case $1 in
resources)
    mkdir -p "$out/r"
    aapt package -f -m -M stubs/simeji/AndroidManifest.xml -S stubs/simeji/res \
        -I /usr/share/android-framework-res/framework-res.apk -F "$out/simeji.apk" -J "$out/r" ;;
dex)
    rm -rf "$out/dex" && mkdir -p "$out/dex"
    java -cp target/tools/r8.jar com.android.tools.r8.D8 --min-api 30 --output "$out/dex" \
        $(find target/test-classes/com/adamrocker -name '*.class')
    (cd "$out/dex" && aapt add ../simeji.apk classes.dex >/dev/null) ;;
esac
