#!/bin/bash
# Android steps of the Maven build (generate-sources): unpacks the AARs that Maven copied into
# target/aar, links their resources with the app's into R.java and resources.ap_ (read by
# Robolectric through test_config.properties), and builds libLanraNoNDK for this machine.
# Usage: prepare.sh <target dir> <java home>
set -euo pipefail
T="$1"; JH="$2"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
W="$T/aar/work"; GEN="$T/generated-sources/r"
rm -rf "$W" "$GEN"; mkdir -p "$W/flat" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

packages=(); libs=()
for aar in "$T"/aar/*.aar; do
    name="$(basename "$aar" .aar)"; dir="$W/$name"
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own test AARs go on the test class path only
    case "$name" in monitor-*|espresso-*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$out" = "$T/classes" ] && [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$W/flat/$name.zip"
        libs+=(-R "$W/flat/$name.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# androidx.core names android:attr/lStar (API 31), which Debian's framework-res lacks: a tiny
# include package gives it its real id; nothing of it lands in the output.
L="$W/lstar"; mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/lstar.xml"
aapt2 compile --dir "$L/res" -o "$L/res.zip"
aapt2 link -x --manifest "$L/AndroidManifest.xml" -I "$FW" "$L/res.zip" -o "$L/lstar.apk"

aapt2 compile --dir "$ROOT/src/main/res" -o "$W/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FW" -I "$L/lstar.apk" --auto-add-overlay "${libs[@]}" -R "$W/flat/app.zip" \
    --manifest "$ROOT/src/main/AndroidManifest.xml" --java "$GEN" --extra-packages "$extra" \
    -o "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=jp.co.lanrano.android.app.quick
PROPS
mkdir -p "$T/assets"

gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" "$ROOT"/src/main/jni/*.c -o "$T/native/libLanraNoNDK.so"
