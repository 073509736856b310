#!/bin/bash
# Link app resources + every unpacked AAR's res/ with Debian's aapt v1 (package "aapt") against
# Debian's framework-res.apk (package "android-framework-res", API 29).
# aapt v1 does not know the aapt2-era `<id name="x"/>` tag (lifecycle >=2.3, savedstate >=1.1 values.xml),
# so each AAR res/ is copied to $OUT/aapt/res/<aar> and `<id name="x"/>` is rewritten to the equivalent
# `<item name="x" type="id"/>` before aapt sees it. No other change is made to library resources.
# Produces: $OUT/resources.ap_, $OUT/generated-sources/r/**/R.java (app package + one R per library
#           package with a non-empty R.txt, via --extra-packages), and
#           $OUT/test-classes/com/android/tools/test_config.properties for Robolectric.
# usage: aapt-link.sh AAR_ROOT APP_SRC_MAIN OUT FRAMEWORK_APK [EXTRA_R_PACKAGE...]
#        (each EXTRA_R_PACKAGE gets an R of the app's resources too)
set -euo pipefail
AARS=$1; MAIN=$2; OUT=$3; FW=$4; shift 4
W=$OUT/aapt; rm -rf "$W" "$OUT/generated-sources/r"; mkdir -p "$W/res" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
S_ARGS=(); PKGS=("$@")
for d in "$AARS"/*/; do
  n=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$W/res/$n"
    S_ARGS+=(-S "$W/res/$n")
  fi
  if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi
done
grep -rlZ --include='*.xml' '<id ' "$W/res" | xargs -0 -r sed -i -E 's#<id[[:space:]]+name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
if grep -rn --include='*.xml' '<id ' "$W/res"; then echo "aapt-link: unconverted <id> tags" >&2; exit 1; fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
# first -S (app) wins over the library dirs that follow; --auto-add-overlay adds what only they define
aapt package -f -m -M "$MAIN/AndroidManifest.xml" -I "$FW" \
  -S "$MAIN/res" "${S_ARGS[@]}" --auto-add-overlay ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$OUT/generated-sources/r" -F "$OUT/resources.ap_"
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$(readlink -f "$MAIN/AndroidManifest.xml")
android_resource_apk=$(readlink -f "$OUT/resources.ap_")
android_custom_package=$pkg
P
echo "aapt-link: aapt v1 linked $(( ${#S_ARGS[@]} / 2 )) AAR res sets against $FW; R packages: $pkg:$EXTRA"
