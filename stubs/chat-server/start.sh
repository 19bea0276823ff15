#!/usr/bin/env bash
# Starts the chat server stand-in on https://localhost (port 443). At first start it installs its
# npm packages and makes a self-signed certificate for localhost, with a truststore for the JVM
# (certs/truststore.p12, password changeit).
# With a command after it (start.sh mvn test), the server runs only while that command runs.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
[ -d "$dir/node_modules" ] || (cd "$dir" && npm ci --silent)
if [ ! -f "$dir/certs/truststore.p12" ]; then
  mkdir -p "$dir/certs"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
    -addext subjectAltName=DNS:localhost -keyout "$dir/certs/key.pem" -out "$dir/certs/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file "$dir/certs/cert.pem" \
    -keystore "$dir/certs/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
[ $# -gt 0 ] || exec node "$dir/server.js"
node "$dir/server.js" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/localhost/"${PORT:-443}") 2>/dev/null; do
  kill -0 $server
  sleep 0.2
done
"$@"
