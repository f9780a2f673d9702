#!/bin/sh
# Unpacks the androidx libraries that coursier fetched (target/cp.txt) into target/classes and makes R with aapt.
set -e
t=$PWD/target; extra=; res=; rm -rf $t/jar $t/services; mkdir -p $t/aar $t/jar $t/services $t/g $t/classes/META-INF/services $t/classes/com/android/tools
for f in $(cat $t/cp.txt); do
  n=$(basename $f); j=$f
  case $n in *.aar) d=$t/aar/${n%.aar}; unzip -qo $f -d $d; j=$d/classes.jar
    if [ -d $d/res ]; then res="$res -S $d/res"
      find $d/res -path '*values*' -name '*.xml' | xargs -r sed -i 's/"android:lStar"/"android_lStar" format="float"/g; s/<id /<item type="id" /g'; fi
    [ -s $d/R.txt ] && extra=$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml) ;;
  esac
  [ -f $j ] && unzip -qo $j -d $t/jar/$n
done
for x in $t/jar/*/META-INF/services/*; do cat $x >> $t/services/${x##*/}; echo >> $t/services/${x##*/}; done
for s in $t/jar/*; do cp -rn $s/. $t/classes/; done
cp $t/services/* $t/classes/META-INF/services/
aapt package -f -m --auto-add-overlay --extra-packages ${extra#:} -M src/main/AndroidManifest.xml -S src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J $t/g -F $t/r.apk
javac -nowarn -d $t/classes $(find $t/g -name '*.java')
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' $t/r.apk $PWD/src/main/AndroidManifest.xml > $t/classes/com/android/tools/test_config.properties
