#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources:
#  1. unzips the classes of every AAR that maven-dependency-plugin copied (test-only AARs into
#     test-classes), so kotlinc, javac and surefire find them;
#  2. compiles src/main/res with every AAR's res through Debian's aapt into resources.ap_, with R
#     for com.example and, from each library's R.txt, R for each library package;
#  3. writes com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
target=${1:-target}
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aar
work=$target/aar-unpacked
staged=$target/aar-res
gen=$target/generated-sources/aapt
rm -rf "$work" "$staged" "$gen"
mkdir -p "$work" "$staged" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/aapt"

res_args=()
: > "$target/aapt/libraries.txt"
for aar in "$aars"/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  dest=$target/classes
  [ -e "$aars/main/$name.aar" ] || dest=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && [ -e "$dir/R.txt" ] && echo "$package $dir/R.txt" >> "$target/aapt/libraries.txt"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither aapt2's <id name=.../>, nor android:lStar, nor resources for API 30+.
    cp -r "$dir/res" "$staged/$name"
    find "$staged/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
    find "$staged/$name" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item name="\1" type="id"\/>/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$staged/$name")
  fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  -J "$gen" -F "$target/resources.ap_" --output-text-symbols "$target/aapt"

# Each library gets an R of its own symbols with the ids of the merged table.
python3 - "$target/aapt/R.txt" "$target/aapt/libraries.txt" "$gen" <<'PY'
import os, sys
merged, libraries, gen = sys.argv[1:]
values = {}
for line in open(merged):
    kind, typ, name, value = line.rstrip("\n").split(" ", 3)
    values[(typ, name)] = (kind, value)
symbols = {}
for line in open(libraries):
    package, rtxt = line.split()
    if package == "com.example":
        continue
    for entry in open(rtxt):
        parts = entry.rstrip("\n").split(" ", 3)
        if len(parts) == 4 and (parts[1], parts[2]) in values:
            symbols.setdefault(package, set()).add((parts[1], parts[2]))
for package, names in symbols.items():
    out = os.path.join(gen, *package.split("."), "R.java")
    os.makedirs(os.path.dirname(out), exist_ok=True)
    with open(out, "w") as f:
        f.write(f"package {package};\n\npublic final class R {{\n")
        for typ in sorted({t for t, _ in names}):
            f.write(f"  public static final class {typ} {{\n")
            for t, name in sorted(names):
                if t == typ:
                    kind, value = values[(t, name)]
                    f.write(f"    public static {kind} {name} = {value};\n")
            f.write("  }\n")
        f.write("}\n")
PY

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$target" && pwd)/resources.ap_
android_custom_package=com.example
EOF
