#!/bin/sh
# Build step (generate-sources): puts the classes of the AARs that Maven copied to target/aar and
# target/test-aar on the class paths, then links the app's and the AARs' resources with Debian's
# aapt into target/resources.ap_ and writes the libraries' R classes. With arguments (an APK path,
# then more aapt options such as --version-code), it links the same resources into that APK
# instead: stubs/ publishes updates with it.
set -e
cd "$(dirname "$0")/target"
if [ $# = 0 ]; then
    for aar in aar/*.aar test-aar/*.aar; do
        [ -f "$aar" ] || continue
        dir=${aar%.aar}
        out=classes
        case $aar in test-*) out=test-classes ;; esac
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        # aapt v1 knows neither android:lStar (API 31) nor the <id name=".."/> shorthand.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' \
                -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
        fi
    done
    mkdir -p generated-sources/r
    set -- resources.ap_ -m -J generated-sources/r
fi
res=
packages=
for dir in aar/*/; do
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    if [ -s "$dir/R.txt" ]; then
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
    --extra-packages "${packages#:}" -F "$@"
# The app's own R.java is the hand-written one in src/main/java.
rm -f generated-sources/r/com/cylenex/portal/R.java
