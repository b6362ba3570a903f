#!/bin/sh
# exec-maven-plugin, generate-sources. $1=target dir, $2=basedir. Input: target/aar-{main,test}.txt
set -eu
T=$(cd "$1" && pwd); B=$(cd "$2" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }
aars() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep '\.aar$' || true; }
fixup() { # newer AAR XML -> aapt 1
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' {} +
  [ -s "$1/R.txt" ] || return 0   # pre-declare R.txt ids: aapt 1 has no forward @id references
  grep -rhoE '<item [^>]*type="id"[^>]*>' "$1/res" | sed -E 's/.*name="([^"]+)".*/\1/' | sort -u > "$1/ids.txt" || true
  { echo '<resources>'; awk '$2 == "id" { print $3 }' "$1/R.txt" | sort -u | comm -23 - "$1/ids.txt" |
      sed 's#.*#<item type="id" name="&"/>#'; echo '</resources>'; } > "$1/res/values/aapt1-ids.xml"
}
explode() { # unzip listed AARs into $2/<name>, drop unlisted ones
  mkdir -p "$2"
  aars "$1" | while read -r f; do d="$2/$(basename "$f" .aar)"
    [ -d "$d" ] || { mkdir -p "$d.tmp"; unzip -qo "$f" -d "$d.tmp"; fixup "$d.tmp"; mv "$d.tmp" "$d"; }; done
  for d in "$2"/*/; do [ -d "$d" ] || continue
    aars "$1" | grep -q "/$(basename "$d").aar\$" || rm -rf "$d"; done
}
classes() { # AAR list changed: wipe class dir $3 (compile refills it later) and unzip the jars into it
  if [ -f "$3/.aar-list" ] && cmp -s "$1" "$3/.aar-list"; then return 0; fi
  rm -rf "$3"; mkdir -p "$3"
  aars "$1" | while read -r f; do d="$2/$(basename "$f" .aar)"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$3" -x 'META-INF/*' 2>/dev/null; fi; done; done
  cp "$1" "$3/.aar-list"
}
touch "$T/aar-main.txt" "$T/aar-test.txt"
explode "$T/aar-main.txt" "$T/aars"; explode "$T/aar-test.txt" "$T/aars-test"
classes "$T/aar-main.txt" "$T/aars" "$T/classes"; classes "$T/aar-test.txt" "$T/aars-test" "$T/test-classes"
GEN="$T/generated-sources/r"; AP="$T/resources.ap_"; RES=""; PKGS=""
for f in $(aars "$T/aar-main.txt"); do d="$T/aars/$(basename "$f" .aar)"   # first -S wins: app, then Maven order
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -s "$d/R.txt" ] && PKGS="$PKGS $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
if [ ! -f "$AP" ] || [ ! -d "$GEN" ] || ! cmp -s "$T/aar-main.txt" "$T/aapt.aar-list" ||
   [ -n "$(find "$B/src/main/res" "$B/src/main/assets" "$B/src/main/AndroidManifest.xml" -newer "$AP" 2>/dev/null | head -1)" ]; then
  rm -rf "$GEN"; mkdir -p "$GEN"; A=""; [ -d "$B/src/main/assets" ] && A="-A $B/src/main/assets"
  # shellcheck disable=SC2086
  aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" \
    -S "$B/src/main/res" $RES $A -I "$FW" -J "$GEN" -F "$AP" --output-text-symbols "$T"
  # library R = empty subclasses of the app R (static fields resolve via the superclass)
  APPR=$(find "$GEN" -name R.java | head -1); APPPKG=$(sed -n 's/^package \(.*\);/\1/p' "$APPR")
  sed -i 's/public static final class /public static class /' "$APPR"
  TYPES=$(sed -n 's/^    public static class \([a-z]*\) {.*/\1/p' "$APPR")
  for p in $PKGS; do [ "$p" = "$APPPKG" ] && continue
    dir="$GEN/$(echo "$p" | tr . /)"; mkdir -p "$dir"
    { echo "package $p; public final class R {"
      for t in $TYPES; do echo "public static final class $t extends $APPPKG.R.$t {}"; done; echo "}"; } > "$dir/R.java"
  done
  cp "$T/aar-main.txt" "$T/aapt.aar-list"
fi
mkdir -p "$T/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$B/src/main/AndroidManifest.xml" "$AP" \
  > "$T/test-classes/com/android/tools/test_config.properties"
