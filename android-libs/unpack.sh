#!/usr/bin/env bash
# Unpacks each AAR that copy-dependencies put in target/aars: its classes.jar (and libs/*.jar) into
# target/classes, so that Maven packs them as one class jar, and the whole AAR (res/, R.txt,
# AndroidManifest.xml) into target/aar/<name>/ for aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aar && mkdir -p aar classes
for f in aars/*.aar; do
  n=$(basename "$f" .aar)
  mkdir -p "aar/$n"
  unzip -qo "$f" -d "aar/$n"
  [ -f "aar/$n/classes.jar" ] && unzip -qo "aar/$n/classes.jar" -d classes
  for l in "aar/$n"/libs/*.jar; do
    [ -e "$l" ] && unzip -qo "$l" -d classes
  done
done
# Debian's aapt (the old aapt 1) knows no <id name=".."/> shorthand and no framework attribute newer than
# its framework-res.apk: write the ids in the long form and drop the android:lStar (API 31) reference.
sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' \
  aar/*/res/values*/*.xml
exit 0
