#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AndroidX AARs that it copied to target/aars-*, puts
# their classes on the class paths, builds the resource apk with Debian's aapt (with the R classes
# of the library packages) and tells Robolectric where the manifest and the apk are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/r" "$t/lstar"
mkdir -p "$t/aar" "$t/r" "$t/lstar/res/values" "$t/classes" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aars-test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/test-classes
  [ -f "$t/aars-main/$name.aar" ] && out=$t/classes
  unzip -qo "$aar" -d "$t/aar/$name"
  for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$t/aar/$name/res" ]; then
    # aapt1 knows only the long form of an id item.
    find "$t/aar/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$t/aar/$name/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -1)")
done

# Debian's framework (API 29) lacks android:lStar, which androidx.core uses: declare it with its
# id in a small package of id 0x01 (-x).
echo '<manifest package="android"/>' > "$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > "$t/lstar/res/values/lstar.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk"

packages=($(printf '%s\n' "${packages[@]}" | sort -u))
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -I "$t/lstar.apk" -F "$t/app.ap_" -m -J "$t/r" \
  --custom-package "${packages[0]}" --extra-packages "$extra" > "$t/aapt.log" 2>&1 || { cat "$t/aapt.log"; exit 1; }
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
EOF
