#!/bin/sh
# Run by Maven at generate-sources: puts each AAR's classes into target/classes and compiles the
# app's res/ with every AAR's res/ into R (target/generated-sources/r) and target/resources.ap_.
set -e
cd target
rm -rf aar && mkdir -p aar classes generated-sources/r
res="" pkgs="" n=0
for f in $(tr ':' ' ' < aars.txt); do
  n=$((n + 1)) && d=aar/$n && unzip -qo "$f" -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
