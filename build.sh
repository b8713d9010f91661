#!/usr/bin/env bash
# The build step Maven alone cannot do (run by the pom in its initialize phase):
# unzip the AARs' classes into target/classes, then link the AARs' resources and src/main/res
# with Debian's aapt2 into target/resources.apk, keeping the ids of the checked-in R.java files,
# and tell Robolectric where that file is.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
OUT=$T/classes GEN=$T/generated-sources/r W=$T/aar
rm -rf "$W" "$GEN"
mkdir -p "$W" "$OUT" "$GEN" "$T/test-classes/com/android/tools"
overlays=() packages=()
for aar in $(grep -o '/[^ ]*\.aar' "$T/aars.txt" | sort -u); do
  d=$W/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$OUT"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk is API 29: android:lStar (API 31) is declared locally under another name.
    { grep -rl 'name="android:lStar"' "$d/res" || true; } | xargs -r sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|'
    aapt2 compile --dir "$d/res" -o "$d/res.zip"
    overlays+=(-R "$d/res.zip")
    packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# The checked-in R classes fix the ids: "package:type/name = 0x7f..." for aapt2 --stable-ids.
for r in src/main/java/uptv/team/uptvplayer/R.java src/main/java/androidx/recyclerview/R.java; do
  awk '/static final class/ {type=$5} /static int [A-Za-z_0-9]+ = 0x/ && type != "styleable" {
    gsub(";", "", $6); name = $4; if (type == "style") gsub("_", ".", name); print "uptv.team.uptvplayer:" type "/" name " = " $6 }' "$r"
done > "$W/stable-ids.txt"
aapt2 compile --dir src/main/res -o "$W/app.zip"
aapt2 link -o "$T/resources.apk" -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml "${overlays[@]}" -R "$W/app.zip" --auto-add-overlay \
  --stable-ids "$W/stable-ids.txt" --java "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --non-final-ids
# The checked-in R classes are the ones compiled.
rm "$GEN/uptv/team/uptvplayer/R.java" "$GEN/androidx/recyclerview/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=uptv.team.uptvplayer
EOF
