#!/usr/bin/env bash
# Stand-in for the update server's publishing: makes a release APK of com.briravik.mobile with the
# given versionCode and versionName (aapt, padded past 1 MiB with an asset, signed by apksigner with
# target/signer.p12 from the build, v4 off) under FOLDER/downloads/mobile/android/releases/, and
# writes FOLDER/downloads/mobile/android/latest.json naming it with its sha256 and size.
# Usage, from the project folder: bash stubs/release.sh FOLDER VERSION_CODE VERSION_NAME
set -euo pipefail
folder=$1 code=$2 name=$3
dir=$folder/downloads/mobile/android
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$dir/releases" "$work/assets"
cat > "$work/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.briravik.mobile"
  android:versionCode="$code" android:versionName="$name">
  <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
</manifest>
XML
head -c 1200000 /dev/urandom > "$work/assets/padding"
aapt package -f -M "$work/AndroidManifest.xml" -A "$work/assets" -I /usr/share/android-framework-res/framework-res.apk -F "$work/unsigned.apk"
apk=$dir/releases/mobile-$name.apk
apksigner sign --ks target/signer.p12 --ks-pass pass:changeit --v4-signing-enabled false --out "$apk" "$work/unsigned.apk"
cat > "$dir/latest.json" <<JSON
{"schema": 1, "packageName": "com.briravik.mobile", "product": "merged", "version": "$name", "versionCode": $code,
 "apkUrl": "https://updates.example/downloads/mobile/android/releases/mobile-$name.apk",
 "sha256": "$(sha256sum "$apk" | cut -d' ' -f1)", "size": $(stat -c %s "$apk"), "notes": "Release $name"}
JSON
