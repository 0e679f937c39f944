#!/usr/bin/env bash
# Unpacks the AARs Maven resolved: classes.jar (and libs/*.jar) into target/classes, where both
# kotlinc and the Robolectric test class path see them; res/ and manifests under target/aar/<name>.
# Then links src/main/res + the AARs' res with aapt v1 into target/android/app.ap_, compiles the
# library R classes into target/classes, and writes Robolectric's test_config.properties.
# Usage: prepare.sh BASEDIR TARGET_DIR AAR1:AAR2:...
set -euo pipefail
base=$1; target=$2
IFS=: read -ra aars <<< "$3"
out=$target/aar; gen=$target/android
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen/r" "$target/classes"
for a in "${aars[@]}"; do
  d=$out/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qqo "$a" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qqo "$j" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || [ $? -eq 11 ]
  done
done
# aapt v1 lacks aapt2's <id name=".."/> shorthand; Debian's framework-res (API 29) lacks android:lStar.
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' \
  "$out"/*/res/values*/*.xml
res=(); pkgs=()
for d in "$out"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${res[@]}" -F "$gen/app.ap_" -J "$gen/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# com.cyvofen.R is in src/main/java with the ids public.xml pins; keep aapt's copy only to compare.
mv "$gen/r/com/cyvofen/R.java" "$gen/R.java.app"
ids() { awk '/static final class/{t=$5} /static (final )?int [A-Za-z0-9_]+ *= *0x/{gsub(/[ ;]/,""); split($0,a,"int"); split(a[2],b,"="); print t"/"b[1], tolower(b[2])}' "$1" | sort; }
ids "$base/src/main/java/com/cyvofen/R.java" > "$gen/ids.src"; ids "$gen/R.java.app" > "$gen/ids.aapt"
if join "$gen/ids.src" "$gen/ids.aapt" | awk '$2 != $3 {print "R id mismatch:", $0; bad=1} END {exit bad}'; then :; else exit 1; fi
echo "prepare.sh: $(join "$gen/ids.src" "$gen/ids.aapt" | wc -l) of $(wc -l < "$gen/ids.src") ids in R.java linked, all equal"
javac -nowarn -d "$target/classes" $(find "$gen/r" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$gen/app.ap_
android_custom_package=com.cyvofen
PROPS
echo "prepare.sh: ${#aars[@]} AARs, R classes for ${#pkgs[@]} packages"
