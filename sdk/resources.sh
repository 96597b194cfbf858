#!/usr/bin/env bash
# Makes the R classes and the resource package with Debian's aapt (the Android build's job):
#  - target/generated-sources/r/<package path>/R.java for the SDK (io.vallavik.sdk, from its library manifest)
#    and for each library package whose classes use their R (androidx.startup, androidx.media3.ui, ...);
#  - target/example.ap_, the example app's resources, which Robolectric loads (test_config.properties).
# Every run compiles the same resources, so the ids agree across all of them.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
libs="$top/android-libs/target"
out="$here/target"
framework=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

res=(-S "$here/src/main/res")
for d in "$libs"/aar/*/res; do
  [ -n "$(ls -A "$d")" ] && res+=(-S "$d")
done
aapt_run() { aapt package -f --auto-add-overlay -I "$framework" "${res[@]}" "$@"; }

gen="$out/generated-sources/r"
rm -rf "$gen" "$out/aapt" && mkdir -p "$out/aapt"
# aapt writes R.java with no package folders: move it where the compilers look for that package
move_r() { mkdir -p "$gen/${1//.//}" && mv "$out/aapt/R.java" "$gen/${1//.//}/R.java"; }
# the library manifest with its ${applicationId} placeholder filled, as the manifest merger does
manifest="$out/library/AndroidManifest.xml"
mkdir -p "$out/library" && sed 's/\${applicationId}/io.vallavik.sdk/' "$here/src/main/AndroidManifest.xml" > "$manifest"
aapt_run -M "$manifest" -J "$out/aapt" && move_r io.vallavik.sdk
# the packages whose R the library classes refer to
for pkg in $(grep -raoh '[a-z][a-z0-9_/]*/R\$[a-z]*' "$libs/classes" | sed 's|/R\$.*||' | grep -v '^android$' | sort -u | tr / .); do
  aapt_run -M "$manifest" --custom-package "$pkg" -J "$out/aapt" && move_r "$pkg"
done
aapt_run -M "$top/example/AndroidManifest.xml" -F "$out/example.ap_"
