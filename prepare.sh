#!/usr/bin/env bash
# Makes the Android libraries (AARs) usable on Maven's classpath and builds R and the resource apk with Debian's aapt.
set -eu
cd "$(dirname "$0")"
repo=${MAVEN_REPO:-$HOME/.m2/repository}
work=$PWD/target/aar; gen=$PWD/target/generated-sources/r
mkdir -p "$work"
# 1. every AAR that Maven misses as a jar: resolve the .aar, unpack its classes as the jar, mark it installed
for try in 1 2 3 4 5; do
  mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt > target/cp.log 2>&1 && break
  missing=$(grep -o 'could not be resolved: .*' target/cp.log | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | sort -u || true)
  [ -n "$missing" ] || { cat target/cp.log; exit 1; }
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>tmp</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
    for m in $missing; do IFS=: read -r g a _ v <<< "$m"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done; echo '</dependencies></project>'; } > "$work/pom.xml"
  mvn -B -q -f "$work/pom.xml" -Dmaven.ext.class.path= dependency:resolve > target/aar.log 2>&1 || { cat target/aar.log; exit 1; }
  for m in $missing; do IFS=: read -r g a _ v <<< "$m"
    dir=$repo/${g//.//}/$a/$v; tmp=$work/classes/$a-$v
    rm -rf "$tmp"; mkdir -p "$tmp"; unzip -qo "$dir/$a-$v.aar" 'classes.jar' 'libs/*' -d "$tmp" 2>/dev/null || true
    mkdir -p "$tmp/all"; for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$tmp/all"; done
    (cd "$tmp/all" && jar cf "$dir/$a-$v.jar" .)
    rm -f "$dir/$a-$v.jar.lastUpdated"; echo "$a-$v.jar>=" >> "$dir/_remote.repositories"
  done
done
# 2. the AARs' resources, made readable for Debian's aapt (API 29)
rm -rf "$work/res"; mkdir -p "$work/res" "$gen"
# Glide ships a jar whose R lives in its AAR: the app declares its one id (values.xml)
resargs=(-S src/main/res); packages=(com.bumptech.glide)
for jar in $(tr ':' ' ' < target/cp.txt); do
  aar=${jar%.jar}.aar; [ -f "$aar" ] || continue
  out=$work/res/$(basename "${jar%.jar}"); mkdir -p "$out"
  unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out" 2>/dev/null || true
  packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | cut -d'"' -f2)")
  [ -d "$out/res" ] || continue
  find "$out/res" -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
  macros=$(cat "$out"/res/values/*.xml 2>/dev/null | perl -ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g')
  find "$out/res" -name '*.xml' -print0 | MACROS="$macros" xargs -0r perl -pi -e '
    BEGIN { %m = map { split /\t/ } split /\n/, $ENV{MACROS} }
    s/<id name=/<item type="id" name=/g; s#</id>#</item>#g;
    s/(<attr name="android:[^"]*") format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
    s/\@macro\/([\w.]+)/$m{$1}/g; $_ = "" if /<macro name=/;
    s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="$1">$2</item>#g;
    s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g;
    s/"\@id\//"\@+id\//g if $ARGV !~ m#/values[^/]*/#;'
  resargs+=(-S "$out/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${resargs[@]}" -J "$gen" -F target/resources.ap_
# 3. R: the app's nested classes open, each library package's R extends them
app=$gen/com/norvario/core/R.java
sed -i 's/public static final class/public static class/' "$app"
types=$(grep -o 'public static class [a-z_]*' "$app" | awk '{print $4}')
for p in $(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.norvario.core); do
  mkdir -p "$gen/${p//.//}"
  { echo "package $p; public class R {"; for t in $types; do echo "public static class $t extends com.norvario.core.R.$t {}"; done; echo "}"; } > "$gen/${p//.//}/R.java"
done
# 4. Robolectric's view of the resources
mkdir -p target/generated-test-resources/com/android/tools target/assets
cat > target/generated-test-resources/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/target/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.norvario.core
PROPS
