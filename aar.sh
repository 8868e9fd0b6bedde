#!/usr/bin/env bash
# Build step run by Maven (pom.xml): Maven puts no AAR on a class path, so this unzips the libraries
# that target/<main|test> holds into target/<classes|test-classes>. For main it also links the app's
# and the AARs' resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and
# compiles the libraries' R classes; the app keeps its own hand-written R.java.
set -e
cd target
for jar in "$1"/*.jar; do unzip -qo "$jar" -d "$2"; done
for aar in "$1"/*.aar; do
  dir=aar/$1/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"; done
done
# Java modules and multi-release parts would turn the class folder into a module for the compilers.
rm -rf "$2"/module-info.class "$2"/META-INF/versions
[ "$1" = main ] || exit 0

# aapt 1 reads neither aapt2's <id name=".."/> nor android:lStar (API 31).
sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' aar/main/*/res/values/values.xml
res=() packages=()
for dir in aar/main/*; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
rm -rf gen && mkdir gen
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.ap_
rm gen/su/elletia/brightlist/R.java
javac -nowarn -d classes $(find gen -name R.java)
