#!/bin/bash
# Unpack AARs (copied by maven-dependency-plugin), put their classes on the class path,
# link all res/ with aapt v1 into target/resources.ap_ and generate R.java for every package.
# usage: prepare-android.sh <basedir> <build-dir> <app-package>
set -euo pipefail
BASE=$1; TGT=$2; APP_PKG=$3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
AAPT=aapt
X=$TGT/aar-exploded
rm -rf "$X" "$TGT/generated-sources/r" "$TGT/merged-assets"
mkdir -p "$X" "$TGT/classes" "$TGT/test-classes" "$TGT/generated-sources/r" "$TGT/merged-assets"

RES_ARGS=(); PKGS=()
explode() {  # $1 = aar, $2 = classes dir
  local aar=$1 cls=$2 n d pkg
  n=$(basename "$aar" .aar); d=$X/$n
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$cls" -x 'META-INF/*'
  # kotlinc finds a library's top-level functions (coil.load) through its .kotlin_module files
  if [ -f "$d/classes.jar" ] && [ "$cls" = "$TGT/classes" ]; then
    unzip -q -o "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$cls" 2>/dev/null || true
  fi
  if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do [ -e "$j" ] || continue; unzip -q -o "$j" -d "$cls" -x 'META-INF/*'; done; fi
  if [ -d "$d/assets" ]; then cp -rn "$d/assets/." "$TGT/merged-assets/"; fi
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    RES_ARGS+=(-S "$d/res"); PKGS+=("$pkg")
  fi
}
# compile-scope AARs -> target/classes (on compile + test class path)
declare -A SEEN=()
for a in "$TGT"/aar/compile/*.aar; do [ -e "$a" ] || continue; SEEN[$(basename "$a")]=1; explode "$a" "$TGT/classes"; done
# test-only AARs (e.g. androidx.test:monitor from Robolectric) -> target/test-classes
for a in "$TGT"/aar/all/*.aar; do [ -e "$a" ] || continue; [ -n "${SEEN[$(basename "$a")]:-}" ] && continue; explode "$a" "$TGT/test-classes"; done

# aapt v1 cannot read aapt2 inline resources (<aapt:attr>): extract them to separate files
python3 "$BASE/tools/aapt1_compat.py" "$X"

RES=$BASE/src/main/res
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$TGT/merged-assets/"
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$RES" "${RES_ARGS[@]}" \
  -A "$TGT/merged-assets" \
  -I "$FRAMEWORK" \
  --custom-package "$APP_PKG" --extra-packages "$EXTRA" \
  -J "$TGT/generated-sources/r" \
  -F "$TGT/resources.ap_"
