#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin at generate-sources:
# unpacks the AARs copied to target/aars (classes into target/classes), links the libraries' and
# the app's resources with Debian's aapt2 against framework-res.apk, keeping the numeric ids of the
# checked-in R.java files, and writes the other R classes and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=de.obledor.grattlerflix
rm -rf $T/aar $T/res-zips $T/generated-sources/r
mkdir -p $T/aar $T/res-zips $T/classes $T/generated-sources/r $T/classes/com/android/tools

packages=()
zips=()
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # android:lStar is API 31, framework-res.apk is API 29; the R field name stays the same.
        find "$dir/res" -name '*.xml' -path '*values*' \
            -exec sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
        aapt2 compile --no-crunch --dir "$dir/res" -o $T/res-zips/$name.zip
        zips+=(-R $T/res-zips/$name.zip)
    fi
done
aapt2 compile --no-crunch --dir src/main/res -o $T/res-zips/app.zip

# One stable id per field of the checked-in R classes (styleable aside), all under the app package.
for r in $(find src/main/java -name R.java); do
    awk -v app=$APP '
        /static final class/ { type = $5 }
        type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
            value = $6; sub(";", "", value)
            printf "%s:%s/%s = 0x%08x\n", app, type, $4, value
        }' "$r"
done > $T/stable-ids.txt

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
    --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --stable-ids $T/stable-ids.txt --java $T/generated-sources/r --extra-packages "$extra" \
    --output-text-symbols $T/R.txt -o $T/resources.ap_ "${zips[@]}" -R $T/res-zips/app.zip

# The checked-in R classes stand.
rm -f $T/generated-sources/r/de/obledor/grattlerflix/R.java \
      $T/generated-sources/r/androidx/recyclerview/R.java \
      $T/generated-sources/r/androidx/lifecycle/runtime/R.java

base=$(pwd)
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$T/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$APP
PROPS
