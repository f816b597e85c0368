#!/bin/bash
# Run by Maven at generate-sources ($1: local repository), which can't resolve the androidx graph
# nor put an AAR on a class path: fetch build/aars.txt, unzip its classes into target/*classes,
# compile all res with Debian's aapt, tell Robolectric where manifest and resources are.
set -eu; shopt -s nullglob; cd "$(dirname "$0")/.."
target=$PWD/target; aars=$target/aar
if [ build/aars.txt -nt $aars/ok -o $0 -nt $aars/ok ]; then
  rm -rf $aars $target/classes $target/test-classes; mkdir -p $aars
  while read -ra words; do # [test] group version artifact...; x.jar is a jar, else an aar
    dir=main; [ "${words-}" = test ] && dir=test words=("${words[@]:1}")
    [[ ${words-#} = \#* ]] && continue
    for name in "${words[@]:2}"; do
      type=aar; [[ $name = *.jar ]] && type=jar name=${name%.jar}
      echo "<artifactItem><groupId>$words</groupId><artifactId>$name</artifactId><version>${words[1]}</version><type>$type</type><outputDirectory>$dir</outputDirectory></artifactItem>"
    done
  done <build/aars.txt >$aars/items
  echo "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>0</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><artifactItems>$(<$aars/items)</artifactItems></configuration></plugin></plugins></build></project>" >$aars/pom.xml
  mvn -q -f $aars/pom.xml -Dmaven.repo.local=$1 dependency:copy
  for aar in $aars/*/*.aar; do unzip -qo $aar -d ${aar%.aar}; done
  for jar in $aars/*/{*,*/classes,*/libs/*}.jar; do
    out=classes; [[ $jar = $aars/test/* ]] && out=test-classes
    unzip -qo $jar -d $target/$out
  done
  rm -f $target/*classes/module-info.class
  # aapt1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31)
  sed -i -E 's#<id (name="[^"]*")\s*/>#<item type="id" \1/>#g;s#"android:lStar"\s*/>#"android_lStar" format="float"/>#g' $aars/main/*/res/values*/*.xml
  touch $aars/ok
fi
packages=; for rtxt in $aars/main/*/R.txt; do
  [ ! -s $rtxt ] || packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' ${rtxt%R.txt}AndroidManifest.xml)
done
gen=$target/gen; rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $(printf " -S %s" $aars/main/*/res) \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${packages#:} -F $target/resources.ap_ -J $gen
rm -r $gen/net/ralvimex/store; javac -d $target/classes $(find $gen -name R.java) # the committed R.java stays
config=$target/test-classes/com/android/tools; mkdir -p $config
cat >$config/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=net.ralvimex.store
END
