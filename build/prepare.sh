#!/usr/bin/env bash
# Build step run by maven-antrun-plugin (generate-sources): builds the relocated Kotlin
# synthetic-views compiler plugin, unpacks the AARs that Maven copied to target/aars (classes onto
# the class path, resources for aapt) and runs Debian's aapt to make R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
ext=build/kotlin-ext/target/kotlin-android-extensions-relocated.jar
[ -f "$ext" ] || mvn -q -f build/kotlin-ext/pom.xml package
fwk=/usr/share/android-framework-res/framework-res.apk
[ -f "$fwk" ] && command -v aapt >/dev/null || { echo "prepare.sh: needs Debian's aapt and android-framework-res" >&2; exit 1; }

unpack() { # $1 aar, $2 classes dir
  local name d; name=$(basename "$1" .aar); d=$T/aars/unpacked/$name
  [ -d "$d" ] && [ "$d" -nt "$1" ] && return 0
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'; done
  [ -d "$d/res" ] || return 0
  # aapt v1 rejects some resources as shipped: rewrite the unpacked copies.
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
}
mkdir -p $T/classes $T/test-classes $T/aars/unpacked
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done

# Library resources: the app's res first, then qmui, BRVAH, cropper, glide, material, then the rest.
res=(-S src/main/res); pkgs=com.aldenex.removal.elf
order=$(ls $T/aars/main | sed 's/\.aar$//' | awk '/^qmui-/{print 1, $0; next} /^BaseRecyclerViewAdapterHelper-/{print 2, $0; next}
  /^cropper-/{print 3, $0; next} /^glide-/{print 4, $0; next} /^material-/{print 5, $0; next} {print 9, $0}' | sort -k1,1n -s | cut -d' ' -f2)
for n in $order; do
  d=$T/aars/unpacked/$n
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ "$p" = androidx.cardview ] || pkgs="$pkgs:$p"   # androidx/cardview/R.java is the app's own file
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml "${assets[@]}" -I "$fwk" \
  "${res[@]}" -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.ap_
