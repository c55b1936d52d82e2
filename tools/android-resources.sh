#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that target/aars holds, makes R and target/resources.ap_
# with Debian's aapt, and, for the stand-in server (stubs/), its certificate and two update APKs.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar
mkdir -p target/aar target/classes target/generated-sources/r target/stub
res=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  if [ -d "$dir/res" ]; then
    # Debian's aapt takes no <id name="x"/> in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
  fi
done
package() {
  aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" "$@"
}
package -m -J target/generated-sources/r -F target/resources.ap_ --rename-manifest-package com.jaldebex.mobile.beta \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
package -F target/stub/update.apk --rename-manifest-package com.jaldebex.mobile.beta \
  --version-code 100010 --version-name 0.3.15-beta.10 --replace-version
package -F target/stub/other.apk --rename-manifest-package com.example.other \
  --version-code 100010 --version-name 0.3.15-beta.10 --replace-version
if [ ! -f target/stub.p12 ]; then
  keytool -genkeypair -keystore target/stub.p12 -storetype PKCS12 -storepass changeit -alias stub -keyalg RSA \
    -dname CN=app-server.example -ext SAN=dns:app-server.example,dns:downloads.example,dns:localhost -validity 3650
fi
