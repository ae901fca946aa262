#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: unpacks each AAR, puts its classes.jar into the class
# output, runs Debian's aapt over the app's res and every AAR's res (R for the app and for each
# library package, and the resource package), and writes Robolectric's test_config.properties.
# Usage: aapt.sh TARGET_DIR (run from the project root)
set -euo pipefail
target=$1
root=$(pwd)
aars=$target/aars
gen=$target/generated-sources/r
classes=$target/classes
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$gen" "$classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && unzip -qo "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$classes" && unzip -qo "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" -I "$framework" \
  -F "$target/resources.ap_"
# The first commit keeps its own Manifest.java: the generated copy stays out of compilation.
rm -f "$gen/it/belmedex/mip/Manifest.java"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=it.belmedex.mip
EOF
