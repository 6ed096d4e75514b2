#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this
# unpacks each AAR that the dependency plugin copied into target/aar, puts its classes on the
# class path (target/classes for the app's libraries, target/test-classes for the test-only
# ones), packages the app's and the libraries' resources with Debian's aapt into target/app.ap_,
# writes the libraries' R classes, and tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-$PWD/target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X=$T/aar/x
GEN=$T/generated-sources/aapt
mkdir -p "$T/classes" "$T/test-classes" "$GEN"

stamp=$(ls "$T/aar/all" | sort | md5sum | cut -c1-32)
if [ "$(cat "$X/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$X"
  mkdir -p "$X"
  for aar in "$T"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$X/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$T/aar/main/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
    # The META-INF/*.kotlin_module files stay: kotlinc finds top-level functions through them.
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/MANIFEST.MF'
    # aapt v1 reads neither <id name="x"/> in values nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
    fi
  done
  echo "$stamp" > "$X/.stamp"
fi

res=(-S src/main/res)
packages=()
for dir in "$X"/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$T/aapt-r" && mkdir -p "$T/aapt-r"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$T/aapt-r" -F "$T/app.ap_"
# The app's own R is the committed src/main/java/.../R.java, pinned by res/values/public.xml.
rm -rf "$T/aapt-r/com/privinia/ivest_control"
rm -rf "$GEN" && mkdir -p "$GEN" && cp -r "$T/aapt-r/." "$GEN/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.privinia.ivest_control
PROPS
