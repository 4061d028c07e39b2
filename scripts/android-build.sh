#!/usr/bin/env bash
# The Android part of the Maven build, run by exec-maven-plugin in generate-sources after
# maven-dependency-plugin has listed the AARs (target/android/aar-runtime.txt, aar-test.txt):
# unpacks each AAR, puts its classes on the class path (target/classes; test-only AARs in
# target/test-classes), runs aapt over the app's and the libraries' resources, and writes
# Robolectric's test_config.properties.  Argument: the directory for aapt's R sources.
set -euo pipefail
cd "$(dirname "$0")/.."
gen=$1
out=$PWD/target/android
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar" "$gen"
mkdir -p "$out/aar" "$gen" target/classes target/test-classes/com/android/tools

runtime=$(tr ':' '\n' < "$out/aar-runtime.txt")
res_args=()
packages=()
for aar in $(tr ':' '\n' < "$out/aar-test.txt"); do
  dir=$out/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  classes=target/test-classes
  grep -qxF "$aar" <<< "$runtime" && classes=target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ "$classes" = target/test-classes ]; then continue; fi
  if [ -d "$dir/res" ]; then
    # What aapt v1 rejects in these libraries' resources.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[A-Za-z_]+") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$package" != com.example.messengerui ] && [ "$package" != androidx.viewpager ]; then
    packages+=("$package")
  fi
done

# aapt writes every R class in full (all merged resources, slow to write and to compile): make
# only those that the libraries' classes refer to.
used=$(printf '%s/R$\n' "${packages[@]//.//}" | sort -u \
  | grep -rhoaF --include='*.class' --exclude='R.class' --exclude='R$*.class' -f - target/classes | sort -u)
extra=$(sed 's|/R\$$||; s|/|.|g' <<< "$used" | paste -sd:)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -F "$out/resources.ap_" -m -J "$gen" --non-constant-id \
  --extra-packages "$extra" --output-text-symbols "$out"

# The committed R classes of these two packages win over aapt's.
rm -f "$gen/com/example/messengerui/R.java" "$gen/androidx/viewpager/R.java"

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.example.messengerui
PROPS
