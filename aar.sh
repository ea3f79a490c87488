#!/usr/bin/env bash
# Unpacks the AARs copied by maven-dependency-plugin (target/aar/{main,test}), puts their classes on the
# Maven class paths (target/classes, target/test-classes), and builds R classes + a resource apk with aapt v1.
set -euo pipefail
cd "$(dirname "$0")"
T=target; X=$T/aar/x
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
stamp=$T/aar/.done
if [ -f $stamp ] && [ $stamp -nt pom.xml ] && [ $stamp -nt aar.sh ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $stamp 2>/dev/null)" ]; then
  echo "aar.sh: up to date"; exit 0; fi
rm -rf $X $T/generated-sources/r; mkdir -p $X $T/classes $T/test-classes $T/generated-sources/r
resdirs=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for f in $T/aar/$kind/*; do
    n=$(basename "$f"); n=${n%.*}
    case "$f" in
      *.jar) unzip -qo "$f" -d $out || [ $? = 11 ] ;;  # 11: nothing to extract
      *.aar)
        d=$X/$n; unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d $d 2>/dev/null || true
        for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d $out || [ $? = 11 ]; }; done
        if [ -s $d/R.txt ]; then
          pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
          if [ -d $d/res ]; then
            # aapt v1 does not know the aapt2 shorthand <id name="x"/>
            grep -rlZ '<id ' $d/res --include='*.xml' | xargs -0r sed -i 's|<id name="\([^"]*\)"[^/]*/>|<item name="\1" type="id"/>|g' || true
            # ... nor API 31's android:lStar (framework-res.apk is API 29): drop it from androidx.core's ColorStateListItem styleable
            grep -rlZ 'android:lStar' $d/res --include='*.xml' | xargs -0r sed -i '/<attr name="android:lStar"/d' || true
            resdirs+=(-S $d/res)
          fi
        fi ;;
    esac
  done
done
app=(); [ -d src/main/res ] && app=(-S src/main/res)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I $FW \
  "${app[@]}" "${resdirs[@]}" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dradatro.sitebridge
P
touch $stamp
echo "aar.sh: ${#pkgs[@]} R packages, $(( ${#resdirs[@]} / 2 )) res dirs"
