#!/bin/bash
# Android part of the Maven build (called by pom.xml in generate-sources):
# unpacks the AndroidX AARs, links the app's resources with Debian's aapt into target/res.apk
# (generating the AndroidX R classes), writes Robolectric's test_config.properties and builds
# the native stand-in libraries from stubs/native.
# "build-android.sh T post" (process-classes) then leaves only the eva listener of the
# compile-time DisplayManager stand-in in target/classes.
set -e
T=$1
ROOT=$(cd "$(dirname "$0")" && pwd)
STUB=$T/classes/android/hardware/display
if [ "$2" = post ]; then
  find "$STUB" -name 'DisplayManager*.class' ! -name 'DisplayManager$Display3566Listener.class' -delete
  exit 0
fi
JAVA_HOME=${2%/jre}
ANDROID_ALL=$3/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
APP=$ROOT/app/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt" "$T/native" "$T/aar-res"

# classes.jar (and libs/*.jar) of each AAR onto the class path
unpack() { # dir-of-aars dest
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    name=$(basename "$aar" .aar)
    work=$T/aar-x/$name
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    [ -f "$work/classes.jar" ] && unzip -q -o "$work/classes.jar" -d "$2"
    for j in "$work"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
    echo "$work"
  done
}
unpack "$T/aar/test" "$T/test-classes" > /dev/null
EXTRA=() RES=() RTXT=()
for work in $(unpack "$T/aar/main" "$T/classes"); do
  if [ -d "$work/res" ] && [ -s "$work/R.txt" ]; then
    RES+=(-S "$work/res")
    RTXT+=("$work/R.txt")
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)")
  fi
done

# resources: the app's R.java is hand-written (ids pinned by res/values/public.xml), so aapt's main
# R goes to an AndroidX package and the other AndroidX packages get theirs through --extra-packages.
# aapt v1 wants the attrs first (type 0x01): tools/attr_type.py links them there and then moves
# them to type 0x03, where R.java has them.
RESDIR=$T/app-res
rm -rf "$RESDIR" "$T/generated-sources/aapt"; mkdir -p "$T/generated-sources/aapt"
cp -r "$APP/res" "$RESDIR"
python3 "$ROOT/tools/attr_type.py" pins "$APP/res/values/public.xml" "$RESDIR/values/public.xml" "${RTXT[@]}"
MAIN=${EXTRA[0]}
OTHERS=$(IFS=:; echo "${EXTRA[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$APP/AndroidManifest.xml" -S "$RESDIR" "${RES[@]}" -A "$APP/assets" \
  -I "$FRAMEWORK" -J "$T/generated-sources/aapt" \
  --custom-package "$MAIN" --extra-packages "$OTHERS" \
  -F "$T/res.apk"
python3 "$ROOT/tools/attr_type.py" patch "$T/res.apk" "$T/generated-sources/aapt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$APP/AndroidManifest.xml
android_resource_apk=$T/res.apk
android_custom_package=com.beltetec.glassescontrol
EOF

# the eva ROM's DisplayManager.Display3566Listener (see stubs/android): the project compiles
# against the stand-in DisplayManager, which the post step removes again
"$JAVA_HOME/bin/javac" -nowarn -d "$T/classes" -cp "$ANDROID_ALL" \
  "$ROOT/stubs/android/android/hardware/display/DisplayManager.java"

# app/ holds a second copy of some SDK classes of sdk/; the build takes sdk/'s, their
# fullest form, and the rest of app/ (as a tree of links in target/generated-sources/app)
rm -rf "$T/generated-sources/app"
cp -rs "$APP/java" "$T/generated-sources/app"
(cd "$ROOT/sdk/src/main/java" && find . -name '*.java') | while read -r f; do
  rm -f "$T/generated-sources/app/$f"
done

# native stand-ins
for c in "$ROOT"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O1 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
