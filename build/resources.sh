#!/usr/bin/env bash
# Makes what an Android build would: unpacks each AAR's classes where kotlinc, javac and surefire
# see them (target/classes), links the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_, and writes R.java for the app and for each AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars/x" "$T/classes" "$T/generated-sources/r" "$T/r-txt"
stamp="$T/aars/.unpacked"
res_args=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aars/x/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
    done
    rm -f "$T/classes/module-info.class"
    if [ -d "$dir/res" ]; then
      # Android 10's aapt has no android:lStar and rejects <id name=".."/> in values.
      { grep -rl 'lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
      { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
done
touch "$stamp"

rm -rf "$T/generated-sources/r"/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --output-text-symbols "$T/r-txt" -F "$T/resources.ap_"

# Each AAR's own R class, with the ids aapt gave its symbols in the merged table.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
for dir in "$T"/aars/x/*/; do
  [ -f "$dir/R.txt" ] && [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] || continue
  out="$T/generated-sources/r/${pkg//.//}/R.java"
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$3] = v } else val[$2 " " $3] = $4; next }
    { key = $2 " " $3
      if ($1 == "int[]") { if ($3 in arr) body[$2] = body[$2] "    public static final int[] " $3 " = " arr[$3] ";\n" }
      else if (key in val) body[$2] = body[$2] "    public static final int " $3 " = " val[key] ";\n" }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) print "  public static final class " t " {\n" body[t] "  }"
      print "}"
    }' "$T/r-txt/R.txt" "$dir/R.txt" > "$out"
done
