#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX / Play services AARs onto the class path
# and compiles src/main/res with their res through Debian's aapt into the .ap_ Robolectric loads.
set -euo pipefail
shopt -s nullglob
T=target
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res) pkgs=()
for aar in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
    x="$T/aar/x/$(basename "$aar" .aar)"
    mkdir -p "$x" && unzip -q -o "$aar" -d "$x"
    out="$T/classes"; [[ $aar == */test/* ]] && out="$T/test-classes"
    for jar in "$x/classes.jar" "$x"/libs/*.jar; do
        unzip -q -o "$jar" -d "$out"
    done
    [[ $aar == */test/* ]] && continue
    if [ -d "$x/res" ]; then
        # aapt1 knows <item type="id" .../>, not aapt2's <id .../>
        grep -rlZ '<id ' "$x/res" | xargs -0r sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' || true
        res+=(-S "$x/res")
    fi
    p=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    [[ $p == androidx.lifecycle.runtime ]] || pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$T/sentinel.ap_" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R.java is the first commit's, with its numbers pinned in res/values/public.xml.
rm -r "$T/generated-sources/r/id"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/sentinel.ap_
PROPS
