#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes go beside the compiled classes, their res/ to aapt),
# then makes R and the resource package with aapt. Called by the pom: resources.sh BUILD_DIR BASE_DIR FRAMEWORK_RES
set -euo pipefail
build=$1 base=$2 framework=$3
aars=$build/aar
mkdir -p "$build/classes" "$build/test-classes" "$build/generated-sources/r"
res_args=() packages=()
for f in "$aars"/*.aar; do
  d=${f%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && (cd "$d" && jar xf "$f")
    # androidx.test:monitor is for the tests only
    case "$(basename "$d")" in *.monitor-*) out=$build/test-classes ;; *) out=$build/classes ;; esac
    [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar" && rm -rf META-INF)
    # a library's own launcher icon is not the app's: the app ships its ic_launcher
    rm -f "$d"/res/drawable*/ic_launcher.png
  fi
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(printf '%s\n' "${packages[@]}" com.youdao.ydvoicetranslator com.youdao.library com.youdao.ydbundlemanager | sort -u | paste -sd:)
mkdir -p "$base/src/main/assets"
if ! aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$build/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
  -I "$framework" -F "$build/resources.ap_" --extra-packages "$extra" > "$build/aapt.log" 2>&1; then
  cat "$build/aapt.log" >&2
  echo "aapt failed: see $build/aapt.log" >&2
  exit 1
fi
