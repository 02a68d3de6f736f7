#!/usr/bin/env bash
# Makes the stand-in servers' key pair and the matching truststore (password changeit):
#   <targetdir>/standin/server.p12      key pair, SAN = every host in build/hosts and 127.0.0.1
#   <targetdir>/standin/truststore.p12  that certificate, for -Djavax.net.ssl.trustStore
#   <targetdir>/standin/server.pem      the same certificate as PEM (curl --cacert)
# Does nothing when they exist and are newer than build/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="${1:-target}/standin"
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && [ "$dir/server.p12" -nt build/hosts ]; then
  exit 0
fi
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.p12" "$dir/server.pem"
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' build/hosts)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=standin" \
  -ext "SAN=${san}ip:127.0.0.1" -storetype PKCS12 -keystore "$dir/server.p12" \
  -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass changeit \
  -file "$dir/server.pem" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$dir/server.pem" -storetype PKCS12 \
  -keystore "$dir/truststore.p12" -storepass changeit >/dev/null 2>&1
echo "stand-in certificate made in $dir"
