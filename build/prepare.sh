#!/usr/bin/env bash
# Runs at Maven's initialize phase: unpacks the AAR dependencies that copy-dependencies put in
# target/aar-files, puts their classes on the class path, makes R with aapt from the app's and the
# libraries' resources, and writes the config through which Robolectric finds the app.
set -euo pipefail
root=$(cd "$1" && pwd)
target="$root/target"
unpacked="$target/aar-unpacked"
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unzip_to() { # zip, dir, [pattern...]
  local zip=$1 dir=$2; shift 2
  if command -v unzip >/dev/null; then unzip -qo "$zip" "$@" -d "$dir" 2>/dev/null || true
  else python3 - "$zip" "$dir" "$@" <<'PY'
import fnmatch, sys, zipfile
z = zipfile.ZipFile(sys.argv[1]); pats = sys.argv[3:]
for n in z.namelist():
    if not pats or any(fnmatch.fnmatch(n, p) for p in pats):
        z.extract(n, sys.argv[2])
PY
  fi
}

res_args=()
packages=()
for kind in main test; do
  classes="$target/classes"; [ "$kind" = test ] && classes="$target/test-classes"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$unpacked/$kind/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip_to "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip_to "$jar" "$classes" -x 'META-INF/*'
    done
    if [ "$kind" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorrirex.client
PROPS
