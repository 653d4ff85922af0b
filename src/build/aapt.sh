#!/usr/bin/env bash
# Build step run by the pom (antrun, generate-sources): Maven puts no AAR on a class path, so this
# unpacks each copied AAR's classes into the class output, then has Debian's aapt make R for the
# app and every library package, plus the resource apk that Robolectric reads.
# Arguments: aar folder, main class output, test class output, manifest, app res, framework-res.apk,
# R source folder, resource apk.
set -e
aars=$1 classes=$2 test_classes=$3 manifest=$4 app_res=$5 framework=$6 r_dir=$7 apk=$8

# unpack FOLDER OUTPUT: each FOLDER/*.aar into FOLDER/<name>/, its jars into OUTPUT; prints the
# unpacked folders that hold resources.
unpack() {
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
    done
    [ -d "$d/res" ] && echo "$d"
  done
  return 0
}

mkdir -p "$classes" "$test_classes" "$r_dir"
unpack "$aars/test" "$test_classes" > /dev/null
res=() packages=()
for d in $(unpack "$aars/main" "$classes"); do
  res+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" -S "$app_res" "${res[@]}" \
  --extra-packages "$extra" -J "$r_dir" -F "$apk"
