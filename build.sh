#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run by the pom at generate-sources:
# unpacks the AARs that dependency:copy-dependencies put in target/aar, makes R and the resource
# apk with Debian's aapt, builds native-lib for this JVM and makes the API server stand-in's key.
# Usage: build.sh JAVA_HOME FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")"
java_home=$1 framework_res=$2
t=target

res=(-S src/main/res) packages=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    # The library's classes go where javac and the tests find them.
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    "${res[@]}" -A src/main/assets -J "$t/generated-sources/r" -F "$t/app-resources.apk" \
    --extra-packages "$extra"

mkdir -p "$t/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libnative-lib.so" src/main/cpp/native-lib.c

# The API server stand-in's key, which the tests' JVM also trusts (PKCS12, SAN app-api.example).
[ -f "$t/app-api.p12" ] || "$java_home/bin/keytool" -genkeypair -keystore "$t/app-api.p12" \
    -storetype PKCS12 -storepass changeit -alias app-api -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=app-api.example -ext SAN=dns:app-api.example
