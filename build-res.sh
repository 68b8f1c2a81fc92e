#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin wrote
# target/aars.txt (':'-separated AAR paths). Unpacks every AAR, puts its classes.jar into
# target/classes, compiles app + library resources and assets with Debian's aapt (v1) into
# target/resources.ap_ (+ target/R.txt) and writes the libraries' R.java (final ids)
# to target/generated-sources/r. Needs: apt-get install -y aapt android-framework-res
set -eu
cd "$(dirname "$0")"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=target
rm -rf $T/aar $T/generated-sources/r && mkdir -p $T/aar/_ids/values $T/generated-sources/r $T/classes
S="-S src/main/res" P=""
for a in $(tr ':' ' ' < $T/aars.txt); do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    # aapt1 knows neither <id name=".."/> nor a format on android: attrs inside declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    S="$S -S $d/res"
  fi
  if [ -s "$d/R.txt" ]; then
    P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
# aapt1 rejects "@id/x" met before "@+id/x": declare every library id up front
{ echo '<resources>'; cat $T/aar/*/R.txt | awk '$2=="id"{print "<item type=\"id\" name=\""$3"\"/>"}' | sort -u
  echo '</resources>'; } > $T/aar/_ids/values/ids.xml
A=""; if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $S -S $T/aar/_ids $A \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(echo $P | tr ' ' '\n' | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r --output-text-symbols $T -F $T/resources.ap_
rm $T/generated-sources/r/help/miaomiao/car/R.java   # the app keeps its hand-written R
