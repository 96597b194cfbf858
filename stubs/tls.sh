#!/usr/bin/env bash
# Makes the stand-in server's certificate for every name in stubs/hosts (keystore.p12) and a trust store
# that holds it (truststore.p12, the tests' javax.net.ssl.trustStore). Usage: tls.sh <output folder>
set -euo pipefail
out=$1
names=$(grep -v '^#' "$(dirname "$0")/hosts" | tr -s ' \t' '\n' | grep -v '^127\.' | grep . | sed 's/^/dns:/' | paste -sd, -)
rm -rf "$out" && mkdir -p "$out"
keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stubs -ext "SAN=$names" \
  -keystore "$out/keystore.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias stubs -keystore "$out/keystore.p12" -storepass changeit -file "$out/stubs.cer" >/dev/null 2>&1
keytool -importcert -noprompt -alias stubs -file "$out/stubs.cer" \
  -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
