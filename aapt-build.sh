#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after copy-dependencies has put every .aar of the
# dependency graph into target/aar-files:
#   1. unzip each .aar to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes
#   2. patch the few aapt2-only constructs in the libraries' res/ that aapt1 rejects
#   3. one aapt run over the app's res and all library res ->
#        target/generated-sources/r/**/R.java  (de.tvoppum.app + every library package, same ids)
#        target/app-resources.apk              (resources.arsc + binary manifest + assets, for Robolectric)
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"

res_args=(-S src/main/res)          # app first: the first -S wins on conflicts
pkgs=()
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  # a library with a non-empty R.txt reads R fields, so it needs its own R class
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -f "$T/classes/module-info.class"   # would turn target/classes into a named module for javac

# aapt2-only syntax in library resources that Debian's aapt (aapt1) rejects
find "$T/aar" -path '*/res/values*/*.xml' -exec sed -i \
  -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
find "$T/aar" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi

aapt package -f -m --auto-add-overlay --no-crunch \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$T/app-resources.apk"

# copy-dependencies copies afresh next build, so a changed version leaves no stale .aar behind
rm -rf "$T/aar-files"
