#!/usr/bin/env bash
# Joins the unpacked AARs (target/aar, target/aar-test) into the build, as the Android Gradle plugin
# would: their classes go to target/classes (target/test-classes for test-only AARs), their resources
# and src/main/res are compiled and linked by Debian's aapt2 into target/resources.ap_, with the R
# classes of the app and of every library in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
APP_ID=com.galrafen.ai

unpack_classes() { # aar dir, destination
  local stamp="$2/.aar-$(basename "$1")"
  [ -e "$stamp" ] && return 0
  mkdir -p "$2"
  for jar in "$1"/classes.jar "$1"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  done
  touch "$stamp"
}

# Each AAR copied by maven-dependency-plugin is unpacked once into target/aar[-test]/<artifactId>.
for kind in main test; do
  for f in $T/aar-files/$kind/*.aar; do
    [ -f "$f" ] || continue
    dir=$T/aar${kind/main/}; dir=${dir/%test/-test}/$(basename "$f" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$f" -d "$dir"; }
  done
done

mkdir -p $T/res-compiled $T/generated-sources/r
links=()
pkgs=()
for d in $T/aar/*/; do
  d=${d%/}
  name=$(basename "$d")
  unpack_classes "$d" $T/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 here knows no API 31+ framework resources: drop those qualified folders.
    find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
    [ -f $T/res-compiled/$name.zip ] || aapt2 compile --dir "$d/res" -o $T/res-compiled/$name.zip
    links+=(-R $T/res-compiled/$name.zip)
  fi
done
for d in $T/aar-test/*/; do
  [ -d "$d" ] && unpack_classes "${d%/}" $T/test-classes
done

[ -f src/main/AndroidManifest.xml ] || { echo "android-res: no manifest yet, resources not linked"; exit 0; }
# The manifest merger's one job here: the application id placeholder.
sed "s/\${applicationId}/$APP_ID/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
rm -f $T/res-compiled/app.zip
aapt2 compile --dir src/main/res -o $T/res-compiled/app.zip
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v "^$APP_ID\$" | sort -u | paste -sd: -)
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt2 link -I $FW --manifest $T/AndroidManifest.xml --auto-add-overlay "${links[@]}" \
  -A src/main/assets $T/res-compiled/app.zip -o $T/resources.ap_ --java $T/generated-sources/r --extra-packages "$extra"
