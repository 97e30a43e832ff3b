#!/usr/bin/env bash
# Links the app's resources with Capacitor's and the AARs' into target/app.apk with Debian's aapt,
# writes the libraries' R classes, puts the AARs' classes beside the app's and tells Robolectric
# where the apk, manifest and assets are. Maven runs it (pom.xml).
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=$PWD/target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets" "$out/test-classes/com/android/tools"

res=(-S src/main/res -S "$capacitor/res")
packages=()
for file in "$out"/aar/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && mkdir "$dir"
  (cd "$dir" && jar xf "$file")
  (cd "$out/classes" && jar xf "$dir/classes.jar")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [[ -d $dir/res ]]; then
    # Debian's aapt reads ids declared as <item type="id">, not as <id>.
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
done

cp -r src/main/assets/. "$capacitor/assets/." "$out/assets/"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A "$out/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/app.apk" -J "$out/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$extra"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/app.apk
android_merged_assets=$out/assets
PROPERTIES
