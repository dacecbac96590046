#!/usr/bin/env bash
# Runs at generate-sources (see pom.xml): copies the sources that are in the build, unpacks the
# AARs (classes onto the class path, resources for aapt), makes R and the compiled resources with
# Debian's aapt, the Robolectric test config, and the local TLS material of the backend stand-in.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

# 1. sources: src/main/java without the files README.md lists as out of the build
rm -rf "$target/main-src"
mkdir -p "$target/main-src"
cp -r src/main/java/. "$target/main-src/"
for left_out in \
  com/google/android/gms/common/ConnectionResultCreator.java \
  com/google/android/gms/common/api/internal/ACoacrM.java \
  com/google/android/gms/common/api/internal/AJxzNFwaieWyIog.java \
  com/google/android/gms/common/api/internal/TaskTelemetryListener.java \
  com/google/android/gms/common/api/internal/FQJnxgKjYVIHs.java \
  com/cocos/game/databinding/ActivityFeedbackBinding.java \
  app/apk/ApkMetadata.kt \
  android/app/content/utils/ext/ContextExtKt.kt \
  android/app/content/utils/ext/DimensionExt.kt \
  android/app/content/utils/ext/UnregisterLiveBusObserver.kt; do
  rm "$target/main-src/$left_out"
done

# 2. AARs: classes.jar into target/classes, res/ kept for aapt
mkdir -p "$target/classes"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'; done
  if [ -d "$dir/res" ]; then
    # this aapt rejects <id name="x"/> in values
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# 3. R and compiled resources
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework" -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"

# 4. Robolectric reads the compiled resources through this file on the test class path
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cocos.game
PROPS

# 5. TLS for the backend stand-in: a key for the hosts in stubs/hosts, and a trust store with its
#    certificate that the test JVM uses (see surefire's argLine)
tls="$target/tls"
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  sans=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "dns:%s,", $i}' stubs/hosts | sed 's/,$//')
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=standin.test" -ext "san=$sans" -storetype PKCS12 \
    -keystore "$tls/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias standin -keystore "$tls/server.p12" -storepass changeit -file "$tls/standin.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$tls/standin.crt" -storetype PKCS12 \
    -keystore "$tls/trust.p12" -storepass changeit >/dev/null 2>&1
fi
