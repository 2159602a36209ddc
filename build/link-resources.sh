#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied to
# target/aar (and target/aar-test), puts their classes into target/classes (target/test-classes),
# and links the app's and the libraries' res/ with Debian's aapt into target/resources.ap_,
# generating R for the app and each library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

unpack() { # aar, classes folder
    local d="$T/aar-unpacked/$(basename "$1" .aar)"
    unzip -q -o "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    return 0
}
for a in "$T"/aar-test/*.aar; do unpack "$a" "$T/test-classes"; done
rm -rf "$T"/aar-unpacked/*
res=() pkgs=()
for a in "$T"/aar/*.aar; do
    unpack "$a" "$T/classes"
    d="$T/aar-unpacked/$(basename "$a" .aar)"
    [ -d "$d/res" ] || continue
    # aapt v1 reads resources up to API 29 only
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    # inline material's <macro> values and drop the macros
    grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$d/res" > "$d/macros.txt" || true
    if [ -s "$d/macros.txt" ]; then
        find "$d/res" -name '*.xml' -exec perl -pi -e '
            BEGIN { open(M, "<", "'"$d/macros.txt"'"); while (<M>) { $m{$1} = $2 if m|<macro name="([^"]+)">([^<]*)</macro>| } }
            s|\@macro/([A-Za-z0-9_.]+)|$m{$1}|g; s|\s*<macro name="[^"]+">[^<]*</macro>||g;' {} +
    fi
    find "$d/res" -path '*values*' -name '*.xml' -exec perl -pi -e '
        s|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g;
        s|<id name="([^"]+)"\s*/>|<item type="id" name="$1"/>|g;
        s|(<attr name="android:[^"]+")\s+format="[^"]*"|$1|g;
        s|<attr format="[^"]*" (name="android:[^"]+")|<attr $1|g;
        s|<dimen name="([^"]+)">([0-9.]+%)</dimen>|<item name="$1" type="fraction">$2</item>|g;' {} +
    for f in $(grep -rhoE '<item name="[^"]+" type="fraction">' "$d/res" | cut -d'"' -f2); do
        grep -rlF "@dimen/$f" "$d/res" | xargs -r perl -pi -e "s|\@dimen/$f\b|\@fraction/$f|g"
    done
    find "$d/res" -path '*layout*' -name '*.xml' -exec perl -pi -e 's|"\@id/|"\@+id/|g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -A src/main/assets \
    -J "$T/generated-sources/r" --extra-packages "$extra" \
    -F "$T/resources.ap_"
