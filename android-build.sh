#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}
# into what kotlinc, javac and Robolectric can use (each is unpacked to target/aar/x/<kind>/<name>/):
#   1. each AAR's classes.jar (+ libs/*.jar) is extracted into target/classes (main AARs)
#      or target/test-classes (test-only AARs), so they are on Maven's class paths;
#   2. Debian's aapt (v1) links src/main/res + every AAR's res against framework-res.apk
#      into target/resources.ap_ (read by Robolectric, see test_config.properties) and
#      generates R.java for the app and, via --extra-packages, for every library package;
#   3. javac compiles those R classes into target/classes;
#   4. writes target/test-classes/com/android/tools/test_config.properties, where Robolectric
#      (DefaultManifestFactory) looks for the manifest and resources.ap_.
# Called by exec-maven-plugin in the process-sources phase:  android-build.sh ${project.basedir} ${project.build.directory}
set -euo pipefail
base=$1
t=${2:-$base/target}
aapt=${AAPT:-aapt}
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen="$t/generated-sources/aapt"
javac="${JAVA_HOME:+$JAVA_HOME/bin/}javac"
command -v "$aapt" >/dev/null || { echo "android-build.sh: '$aapt' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$fw" ] || { echo "android-build.sh: $fw not found (apt-get install android-framework-res)" >&2; exit 1; }

extract() { # zip destdir
  mkdir -p "$2"
  if command -v "${UNZIP:-unzip}" >/dev/null; then "${UNZIP:-unzip}" -qqo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

mkdir -p "$t/classes" "$t/test-classes"
rm -rf "$gen"; mkdir -p "$gen"
res_args=(); pkgs=()
rm -rf "$t/aar/x"
for kind in main test; do
  [ -d "$t/aar/$kind" ] || continue
  out="$t/classes"; [ "$kind" = test ] && out="$t/test-classes"
  for a in "$t/aar/$kind"/*.aar; do
    extract "$a" "$t/aar/x/$kind/$(basename "$a" .aar)"
  done
  while IFS= read -r mf; do
    d=$(dirname "$mf")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$out"; done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
      pkg=$(tr '\n' ' ' < "$mf" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done < <(find "$t/aar/x/$kind" -name AndroidManifest.xml | sort)
done

# aapt v1 predates some aapt2 syntax used in AAR resources: <id name="x"/> -> <item type="id" name="x"/>
find "$t/aar/x" -path '*/res/values*' -name '*.xml' -print0 | xargs -0r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
# aapt v1 + framework-res of API 29 does not know attributes added after API 29.
# androidx.core declares <attr name="android:lStar"/> (API 31) in a styleable: drop it
# (only ColorStateListInflaterCompat reads it, for XML color state lists).
grep -rlZ --include='*.xml' 'android:lStar' "$t/aar/x" 2>/dev/null | xargs -0r sed -i '/<attr name="android:lStar"/d'

# Poor man's manifest merge for tests: Robolectric takes the activities from the manifest inside
# resources.ap_, so add the <activity/> entries of test-only AARs (ui-test-manifest declares
# androidx.activity.ComponentActivity, which createComposeRule() launches) to a copy of the app manifest.
acts=""
if [ -d "$t/aar/x/test" ]; then
  while IFS= read -r mf; do acts+=$(tr '\n' ' ' < "$mf" | grep -o '<activity[^>]*/>' || true); done \
    < <(find "$t/aar/x/test" -name AndroidManifest.xml | sort)
fi
mkdir -p "$t/test-manifest"
awk -v acts="$acts" '{ sub(/<\/application>/, acts "</application>"); print }' \
  "$base/src/main/AndroidManifest.xml" > "$t/test-manifest/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'id.ac.ralverio.absensi' | paste -sd: -)
"$aapt" package -f -m --auto-add-overlay --non-constant-id \
  -M "$t/test-manifest/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" -F "$t/resources.ap_" -J "$gen" --extra-packages "$extra"

find "$gen" -name '*.java' > "$t/aapt-r-sources.txt"
"$javac" -nowarn -encoding UTF-8 -d "$t/classes" @"$t/aapt-r-sources.txt"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=id.ac.ralverio.absensi\n' \
  "$t/test-manifest/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
