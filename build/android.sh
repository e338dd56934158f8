#!/usr/bin/env bash
# Does here what Gradle's Android plugin would: fetches the androidx libraries of android-libs.txt, flat and
# not transitive (lines of group:artifact[,artifact...]:version[:jar], AARs unless marked), unpacks their classes
# into target/classes, packages their resources with the app's through Debian's aapt into target/resources.ap_
# (which Robolectric reads) and compiles their R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
mkdir -p $T/assets target/classes
if [ ! -f $T/fetched ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>libs</artifactId><version>1</version>'
    echo '<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version>'
    echo '<configuration><outputDirectory>lib</outputDirectory><artifactItems>'
    while IFS=: read -r g as v t; do
      for a in ${as//,/ }; do
        echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${t:-aar}</type></artifactItem>"
      done
    done < build/android-libs.txt
    echo '</artifactItems></configuration></plugin></plugins></build></project>'
  } > $T/pom.xml
  mvn -B -q -f $T/pom.xml dependency:copy
  touch $T/fetched
fi
res=() pkgs=()
for f in $T/lib/*; do
  case $f in
    *.jar) unzip -qo "$f" -d target/classes ;;
    *.aar)
      d=$T/aar/$(basename "$f" .aar)
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
        [ -d "$d/res" ] && res+=(-S "$d/res")
      fi ;;
  esac
done
# aapt 1 knows neither aapt2's <id name=".."/> nor attributes newer than its framework (android:lStar).
find $T/aar -path '*/res/*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
rm -rf $T/gen && mkdir -p $T/gen
# Nor the foreground service type specialUse (API 34): aapt gets the manifest without it.
sed 's/android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f --auto-add-overlay -M $T/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J $T/gen -F target/resources.ap_
# The app's own R.java is the hand-written one under src/main/java.
rm $T/gen/net/ralrito/risveglia/R.java
javac -nowarn -d target/classes $(find $T/gen -name R.java)
