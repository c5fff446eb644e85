#!/usr/bin/env bash
# Sets up the stand-in call server (stubs/server): npm packages, a self-signed TLS key and certificate for the
# test host names, a Java trust store holding it (tls/truststore.jks, password "changeit") and a hosts file
# mapping those names to 127.0.0.1 (for -Djavax.net.ssl.trustStore / -Djdk.net.hosts.file). Idempotent, quiet.
#   setup.sh         set up only
#   setup.sh start   also start `node server.js` in the background unless something listens on PORT (default 443);
#                    log in tls/server.log, pid in tls/server.pid
#   setup.sh stop    stop the server that `setup.sh start` started
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PORT:-443}"
NAMES="localhost balancer.provider-a.example meet-backend.tenant-one.example video-backend.tenant-two.example front-video.tenant-one.example webrtc1.provider-a.example"

[ -d node_modules ] || npm ci --silent --no-audit --no-fund >/dev/null
mkdir -p tls
if [ ! -s tls/key.pem ] || [ ! -s tls/cert.pem ] || [ "$(cat tls/names 2>/dev/null)" != "$NAMES" ]; then
  san="IP:127.0.0.1"
  for name in $NAMES; do san="$san,DNS:$name"; done
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 -subj "/CN=localhost" -addext "subjectAltName=$san" \
    -keyout tls/key.pem -out tls/cert.pem 2>/dev/null
  echo "$NAMES" > tls/names
  rm -f tls/truststore.jks
fi
if [ ! -s tls/truststore.jks ]; then
  keytool -importcert -noprompt -alias stub-call-server -file tls/cert.pem -keystore tls/truststore.jks \
    -storetype JKS -storepass changeit >/dev/null 2>&1
fi
echo "127.0.0.1 $NAMES" > tls/hosts

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; }
case "${1:-}" in
  start)
    if ! listening; then
      PORT="$PORT" nohup node server.js > tls/server.log 2>&1 < /dev/null &
      echo $! > tls/server.pid
      for _ in $(seq 100); do
        listening && exit 0
        kill -0 "$(cat tls/server.pid)" 2>/dev/null || break
        sleep 0.1
      done
      echo "stand-in call server did not start on port $PORT, see $PWD/tls/server.log" >&2
      exit 1
    fi
    ;;
  stop)
    if [ -s tls/server.pid ]; then
      kill "$(cat tls/server.pid)" 2>/dev/null || true
      rm -f tls/server.pid
    fi
    ;;
esac
