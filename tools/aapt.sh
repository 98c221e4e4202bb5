#!/bin/sh
# Android resources for a plain-Maven build + Robolectric, with Debian's aapt (v1).   Called by exec-maven-plugin.
# In : $BASEDIR/src/main/{AndroidManifest.xml,res,assets}, tools/ManifestMerge.java
#      $TARGET/aar/{main,test}.list   (dependency:list of the AARs, absolute paths into ~/.m2)
# Out: $TARGET/aar/<scope>/<artifact>/  unpacked AARs, + $TARGET/aar/<scope>.jars (their jars, for antrun)
#      $TARGET/generated-sources/r/     R.java of the app (aapt -J) + one R.java per library package (from R.txt)
#      $TARGET/AndroidManifest.xml      merged manifest (app + AARs);  $TARGET/assets/  merged assets (AARs + app)
#      $TARGET/resources.ap_            binary resources + manifest (+ assets), loaded by Robolectric
#      $TARGET/generated-test-resources/robolectric/com/android/tools/test_config.properties
set -eu
BASEDIR=${BASEDIR:-.}; TARGET=${TARGET:-$BASEDIR/target}; APP_PACKAGE=${APP_PACKAGE:?}; R_PACKAGE=${R_PACKAGE:-$APP_PACKAGE}
AAPT=${AAPT:-aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAIN=$BASEDIR/src/main
GEN=$TARGET/generated-sources/r
CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
AARS=$TARGET/aar
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }

# ---- 1. unpack the AARs Maven resolved (one directory each: aapt needs one -S per library) ------------------
unpack() { # archive dest
  mkdir -p "$2"
  if command -v "${AAPT_UNZIP:-unzip}" >/dev/null; then "${AAPT_UNZIP:-unzip}" -q -o "$1" -d "$2"
  else (cd "$2" && "${JAR:-jar}" xf "$1"); fi
}
for scope in main test; do
  : > "$AARS/$scope.dirs"; : > "$AARS/$scope.jars"
  [ -f "$AARS/$scope.list" ] || continue
  for f in $(sed -n 's/.*:\(\/[^: ]*\.aar\).*/\1/p' "$AARS/$scope.list"); do
    name=$(basename "$f" .aar); d=$AARS/$scope/$name
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; unpack "$f" "$d"; touch "$d/.unpacked"
    fi
    echo "$d" >> "$AARS/$scope.dirs"
    (cd "$AARS/$scope" && ls "$name/classes.jar" "$name"/libs/*.jar 2>/dev/null) >> "$AARS/$scope.jars" || true
  done
done

# ---- 2. make AAPT2-era library resources digestible for aapt1 (on the unpacked copies, once) ----------------
#  <id name="x"/>                       -> <item type="id" name="x"/>          (aapt1 knows only the long form)
#  <attr format="..." name="android:x"> -> <attr name="android:x">             (aapt1: "already defined")
#  <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction">  ("Fraction types not allowed")
#  <macro name="m">v</macro>            -> every @macro/m replaced by v          (material >= 1.7; all ?attr/...)
#  @+id/x declared in a later file than an @id/x use -> declare every @+id up front in values/aapt1-ids.xml
[ "${AAPT1_FIXES:-1}" = 1 ] && while read -r d; do
  r=$d/res
  [ -d "$r" ] && [ ! -f "$d/.aapt1-fixed" ] || continue
  find "$r" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
    -e 's|<dimen name="\([^"]*\)">\([-0-9.]*%p\{0,1\}\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  if grep -q '<macro ' "$r"/values*/*.xml 2>/dev/null; then
    sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\([^A-Za-z0-9_]\\)#\2\\1#g|p' \
      "$r"/values*/*.xml > "$d/macros.sed"
    grep -rl "@macro/" "$r" | xargs -r sed -i -f "$d/macros.sed"
    find "$r" -path '*/values*' -name '*.xml' -exec sed -i '/<macro name=/d' {} +
  fi
  grep -rhoE '@\+id/[A-Za-z0-9_]+' "$r" --include='*.xml' | sed 's|@+id/||' | sort -u > "$d/ids.txt" || true
  grep -rhoE '<item type="id" name="[A-Za-z0-9_]+"' "$r" --include='*.xml' \
    | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$d/ids-declared.txt" || true
  if [ -s "$d/ids.txt" ]; then
    mkdir -p "$r/values"
    { echo '<resources>'; comm -23 "$d/ids.txt" "$d/ids-declared.txt" | sed 's|.*|  <item type="id" name="&"/>|'
      echo '</resources>'; } > "$r/values/aapt1-ids.xml"
  fi
  touch "$d/.aapt1-fixed"
done < "$AARS/main.dirs"

# ---- 3. framework "extension" for public resources newer than API 29 ----------------------------------------
# Debian's framework-res.apk is Android 10 (API 29). Resources made public later (android:lStar used by
# androidx.core >= 1.7, @android:color/system_* used by material >= 1.5, ...) are declared in a small package
# 'android' (id 0x01) with their real public IDs, read from android-all's android.R classes; aapt merges both -I
# packages. Robolectric runs on the real API-35 framework inside android-all, so only the IDs must be right.
EXT_APK=""
if [ "${FRAMEWORK_EXT:-1}" = 1 ] && [ -n "${ANDROID_ALL_JAR:-}" ] && [ -f "$ANDROID_ALL_JAR" ]; then
  EXT=$TARGET/android-ext; EXT_APK=$TARGET/android-ext.apk
  if [ ! -f "$EXT_APK" ] || [ "$ANDROID_ALL_JAR" -nt "$EXT_APK" ]; then
    rm -rf "$EXT"; mkdir -p "$EXT/res/values"
    "$AAPT" dump resources "$FRAMEWORK" 2>/dev/null \
      | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\)\/\([^:]*\):.*/\1 \2/p' > "$EXT/have.txt"
    "${JAVAP:-javap}" -constants -cp "$ANDROID_ALL_JAR" 'android.R$attr' 'android.R$color' 'android.R$dimen' \
      'android.R$string' 'android.R$id' 'android.R$integer' 'android.R$bool' 'android.R$drawable' 'android.R$style' \
      > "$EXT/r.txt"
    awk 'FNR==NR { have[$1" "$2]=1; next }
         /class android\.R\$/ { t=$0; sub(/.*android\.R\$/,"",t); sub(/ .*/,"",t); next }
         /static final int .* = / { n=$5; v=$7; sub(/;/,"",v); if (t=="style") gsub(/_/,".",n)
           if ((t" "n) in have) next
           if (t=="attr") d="<attr name=\""n"\"/>"; else if (t=="color") d="<color name=\""n"\">#ff000000</color>"
           else if (t=="dimen") d="<dimen name=\""n"\">0dp</dimen>"; else if (t=="string") d="<string name=\""n"\">"n"</string>"
           else if (t=="id") d="<item type=\"id\" name=\""n"\"/>"; else if (t=="integer") d="<integer name=\""n"\">0</integer>"
           else if (t=="bool") d="<bool name=\""n"\">false</bool>"; else if (t=="drawable") d="<drawable name=\""n"\">#00000000</drawable>"
           else if (t=="style") d="<style name=\""n"\" parent=\"\"/>"; else next
           printf "  %s\n  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", d, t, n, v; c++ }
         BEGIN { print "<resources>" } END { print "</resources>"; print c > "/dev/stderr" }' \
      "$EXT/have.txt" "$EXT/r.txt" > "$EXT/res/values/public.xml" 2> "$EXT/count.txt"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$EXT/AndroidManifest.xml"
    "$AAPT" package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT_APK"
    echo "aapt: framework extension with $(cat "$EXT/count.txt") post-API-29 public resources"
  fi
fi

# ---- 4. aapt package (skipped when nothing changed) ---------------------------------------------------------
AP=$TARGET/resources.ap_
RES_ARGS="-S $MAIN/res"
while read -r d; do [ -d "$d/res" ] && RES_ARGS="$RES_ARGS -S $d/res"; done < "$AARS/main.dirs"
STAMP=$TARGET/aapt.inputs
{ echo "$RES_ARGS"; echo "MANIFEST_MERGE=${MANIFEST_MERGE:-1}"; cat "$AARS/main.dirs"; } > "$STAMP.new"
MERGER=$(dirname "$0")/ManifestMerge.java
if [ -f "$AP" ] && [ -f "$GEN/.done" ] && cmp -s "$STAMP" "$STAMP.new" \
   && [ -z "$(find "$MAIN/res" "$MAIN/AndroidManifest.xml" "$MAIN/assets" "$0" "$MERGER" -newer "$AP" 2>/dev/null | head -n 1)" ]; then
  echo "aapt: resources up to date"; rm -f "$STAMP.new"; exit 0
fi
mv "$STAMP.new" "$STAMP"
rm -rf "$GEN"; mkdir -p "$GEN" "$CFG" "$TARGET/r-txt"; : > "$GEN/.libs"

# merged manifest: the app's + the <application> children, permissions, ... of every main AAR (tools/ManifestMerge.java,
# a small subset of AGP's merger). Firebase finds its ComponentRegistrars in it, OneSignal needs application meta-data,
# Facebook checks its activities. MANIFEST_MERGE=0: use the app manifest alone.
MANIFEST=$MAIN/AndroidManifest.xml
if [ "${MANIFEST_MERGE:-1}" = 1 ]; then
  MANIFEST=$TARGET/AndroidManifest.xml
  # shellcheck disable=SC2046
  "${JAVA:-java}" "$MERGER" "$MANIFEST" "$APP_PACKAGE" "$MAIN/AndroidManifest.xml" \
    $(while read -r d; do [ -f "$d/AndroidManifest.xml" ] && echo "$d/AndroidManifest.xml"; done < "$AARS/main.dirs")
fi
# merged assets: every AAR's assets/ (audience-network-sdk ships audience_network.dex), then the app's on top
ASSETS=""; rm -rf "$TARGET/assets"
for d in $(awk '{ l[NR]=$0 } END { for (i=NR; i>0; i--) print l[i] }' "$AARS/main.dirs") "$MAIN"; do
  [ -d "$d/assets" ] || continue
  mkdir -p "$TARGET/assets"; cp -R "$d/assets/." "$TARGET/assets/"; ASSETS="-A $TARGET/assets"
done
# first -S wins: app res, then the libraries in Maven's resolution order (dependents before their dependencies)
# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" $RES_ARGS \
  -I "$FRAMEWORK" ${EXT_APK:+-I "$EXT_APK"} \
  --custom-package "$R_PACKAGE" -J "$GEN" --output-text-symbols "$TARGET/r-txt" \
  $ASSETS -F "$AP" 2> "$TARGET/aapt.log" \
  || { grep -v -e '^ResourceType W' -e 'Package not found for resource' "$TARGET/aapt.log" >&2; exit 1; }

# ---- 5. library R classes: for each AAR with a non-empty R.txt, its symbols with the app's final IDs ----------
# (what AGP does for libraries; much smaller than aapt --extra-packages, which copies the full R per package)
n=0
while read -r d; do
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [ "$pkg" != "$R_PACKAGE" ] || continue
  echo "$pkg $d/R.txt"
done < "$AARS/main.dirs" | sort | awk '{ f[$1]=f[$1]" "$2 } END { for (p in f) print p f[p] }' |
while read -r pkg files; do
  out=$GEN/$(echo "$pkg" | tr . /); mkdir -p "$out"
  # shellcheck disable=SC2086
  awk -v pkg="$pkg" '
    FNR==NR { k=$2" "$3; if ($1=="int") v[k]=$4; else { s=$0; sub(/^[^{]*/,"",s); v[k]=s }; next }
    { k=$2" "$3; if ((k in seen) || !(k in v)) next; seen[k]=1; t=$2
      if (!(t in body)) order[++n]=t
      body[t]=body[t] "    public static " ($1=="int" ? "int " : "int[] ") $3 " = " v[k] ";\n" }
    END { print "package " pkg ";\n\n/** Generated from the AAR R.txt with the app IDs. */\npublic final class R {"
          for (i=1;i<=n;i++) { print "  public static final class " order[i] " {"; printf "%s", body[order[i]]; print "  }" }
          print "}" }' "$TARGET/r-txt/R.txt" $files > "$out/R.java"
  n=$((n+1)); echo "$pkg" >> "$GEN/.libs"
done
touch "$GEN/.done"

cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$AP
android_custom_package=$R_PACKAGE
PROPS
[ -n "$ASSETS" ] && echo "android_merged_assets=$TARGET/assets" >> "$CFG/test_config.properties"
echo "aapt: R for $R_PACKAGE + $(wc -l < "$GEN/.libs") library packages; $(du -k "$AP" | cut -f1) KiB resources.ap_"
