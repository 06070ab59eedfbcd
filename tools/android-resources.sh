#!/usr/bin/env bash
# Maven generate-sources step (called by exec-maven-plugin, cwd = project root).
# 1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}; their
#    classes.jar contents go to target/classes (main) or target/test-classes (test) so that
#    javac and surefire see them.
# 2. Runs Debian's aapt on the app's res/ plus every library's res/ to generate R.java for the
#    app and, with --extra-packages, for every library package (media3 ui/session, core, ...),
#    and the resource apk (with assets) that Robolectric loads.
# 3. Writes com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
build=$(mkdir -p "${1:-target}" && cd "${1:-target}" && pwd)
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
app_package=tv.albelix.app
project=$(pwd)
gen=$build/generated-sources/aapt
x=$build/aar/x
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$build/classes" "$build/test-classes/com/android/tools"

res=(); pkgs=()
unpack() { # $1 = aar file, $2 = where its classes go; jar(1) is in every JDK, unzip may not be
  local dir=$x/$(basename "$1" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
}
for f in "$build"/aar/main/*.aar; do
  unpack "$f" "$build/classes"
  dir=$x/$(basename "$f" .aar)
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi
done
for f in "$build"/aar/test/*.aar; do
  [ -e "$f" ] && unpack "$f" "$build/test-classes"
done

# aapt v1 (Android 10) does not know aapt2's <id name="x"/> shorthand (lifecycle-runtime).
grep -rlZ --include='*.xml' '<id ' "$x" | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
# framework-res.apk is API 29, android:lStar is API 31 (androidx.core >= 1.7 ColorStateListItem).
grep -rlZ --include='*.xml' '<attr name="android:lStar"/>' "$x" | xargs -0 -r sed -i '/<attr name="android:lStar"\/>/d' || true

assets=(); [ -d "$project/src/main/assets" ] && assets=(-A "$project/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$project/src/main/AndroidManifest.xml" \
  -S "$project/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$build/resources.ap_"

# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar,
# removed above: alias it to the library's own lStar index so that class still links.
core_r=$gen/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i -E 's/^([[:space:]]*)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_custom_package=$app_package
PROPS
