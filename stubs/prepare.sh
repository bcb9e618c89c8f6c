#!/usr/bin/env bash
# Makes what the tests and the start read, under TARGET (default target): the manifest, resources
# and assets packaged by Debian's aapt into the APK that Robolectric reads; the stub server's TLS
# key and the hosts file that point the app's host names at this machine; WAV streams (sox,
# espeak-ng) with their ICY titles; an update APK signed with a key made here.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$(realpath -m "${1:-target}")
stub=$target/stub
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$stub/streams" "$stub/update" "$target/test-classes/com/android/tools"

aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets -I $framework -F "$target/app-resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=pl.galtalix.woradio\n' \
    "$PWD/src/main/AndroidManifest.xml" "$target/app-resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"

hosts="de1.api.radio-browser.info nl1.api.radio-browser.info at1.api.radio-browser.info updates.example stream.example"
echo "127.0.0.1 $hosts" > "$stub/hosts"
if [ ! -f "$stub/stub.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext "SAN=$(echo $hosts | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')" \
        -storetype PKCS12 -keystore "$stub/stub.p12" -storepass stubpass -keypass stubpass
fi

[ -f "$stub/streams/tone.wav" ] || sox -n -r 16000 -c 1 -b 16 "$stub/streams/tone.wav" synth 20 sine 440 vol 0.5
printf 'Pierwszy utwór\nDrugi utwór\n' > "$stub/streams/tone.wav.txt"
if [ ! -f "$stub/streams/speech.wav" ]; then
    espeak-ng -v pl -w "$stub/speech-raw.wav" "$(for i in 1 2 3 4; do echo "Dzień dobry. Oto wiadomości. Pogoda na jutro: słonecznie, po południu przelotne opady. Zapraszamy do słuchania."; done)"
    sox "$stub/speech-raw.wav" -r 16000 -c 1 -b 16 "$stub/streams/speech.wav"
fi

if [ ! -f "$stub/update.apk" ]; then
    cat > "$stub/update/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="pl.galtalix.woradio"
    android:versionCode="6" android:versionName="0.2.4">
    <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" />
</manifest>
XML
    aapt package -f -M "$stub/update/AndroidManifest.xml" -I $framework -F "$stub/update/unsigned.apk"
    keytool -genkeypair -alias release -keyalg RSA -keysize 2048 -validity 3650 -dname CN=release \
        -storetype PKCS12 -keystore "$stub/release.p12" -storepass stubpass -keypass stubpass
    apksigner sign --ks "$stub/release.p12" --ks-pass pass:stubpass --ks-key-alias release \
        --v1-signing-enabled true --min-sdk-version 26 --out "$stub/update.apk" "$stub/update/unsigned.apk"
fi
