#!/usr/bin/env bash
# Called by the build (pom.xml) at generate-sources: unpacks the AARs that the dependency plugin copied,
# puts their classes on the classpath (the app's) or the test classpath (Robolectric's), builds the
# resource apk and the libraries' R classes with aapt, and tells Robolectric where the app is.
set -euo pipefail
shopt -s nullglob
target=$1 gen=$2
rm -rf "$target/aar/x" "$gen"
mkdir -p "$target/aar/x" "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$target"/aar/app/*.aar "$target"/aar/test/*.aar; do
  d="$target/aar/x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  case "$aar" in */app/*) classes="$target/classes" ;; *) classes="$target/test-classes" ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  [ "$classes" = "$target/classes" ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=".."/> shorthand.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.fragment's R is committed; androidx.appcompat's is the custom package below.
  case "$pkg" in androidx.fragment|androidx.appcompat) ;; *) pkgs+=("$pkg") ;; esac
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --auto-add-overlay \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.apk" -J "$gen" \
  --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
[ -f "$target/app.apk" ]
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.valrolix.inv\n' \
  "$target/app.apk" "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
