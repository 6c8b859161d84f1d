#!/usr/bin/env bash
# Resource step of the Maven build (called by exec-maven-plugin in generate-sources).
#   aapt.sh MANIFEST APP_RES AAPT_DIR GEN_DIR FRAMEWORK_RES_APK ASSETS_DIR
# AAPT_DIR/aars/<artifact>/ holds res/, R.txt, AndroidManifest.xml of every AAR (maven-dependency-plugin).
# Produces: GEN_DIR/**/R.java for the app package and for every library package whose R.txt is
# non-empty (their code reads its own R at run time), and AAPT_DIR/resources.ap_ for Robolectric.
set -euo pipefail
MANIFEST=$1; APP_RES=$2; AAPT_DIR=$3; GEN=$4; FW=$5; ASSETS=$6
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install -y android-framework-res" >&2; exit 1; }

LIBRES=$AAPT_DIR/lib-res
rm -rf "$LIBRES" "$GEN"; mkdir -p "$LIBRES" "$GEN"
args=(); pkgs=()
for d in "$AAPT_DIR"/aars/*/; do
  name=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    cp -r "$d/res" "$LIBRES/$name"
    args+=(-S "$LIBRES/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt (v1) predates two things the AARs use:
#  1. <id name="x"/> in values (aapt2 syntax) -> <item type="id" name="x"/>
#  2. framework attributes newer than framework-res.apk (API 29), e.g. android:lStar (API 31) in
#     <declare-styleable name="ColorStateListItem">: declare a local attr "android_lStar" instead, so
#     the generated field keeps its name (R.styleable.ColorStateListItem_android_lStar).
find "$LIBRES" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:(lStar)"[[:space:]]*/>#<attr name="android_\1" format="float"/>#g'

extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$ASSETS"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -S "$APP_RES" "${args[@]}" \
  -I "$FW" -A "$ASSETS" \
  -J "$GEN" --extra-packages "$extra" \
  -F "$AAPT_DIR/resources.ap_"
echo "aapt: R.java for $(find "$GEN" -name R.java | wc -l) packages (app + $extra); $AAPT_DIR/resources.ap_"
