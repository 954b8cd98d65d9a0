#!/usr/bin/env bash
# Starts the app here: PostgreSQL in a scratch folder, then the stand-in servers of stubs/server
# (the real parse-server at /parse and the stand-in for the fleet REST API of the app's fleet
# service at /; SMS and e-mail printed to its log), then the app under Robolectric (AppLauncher).
set -e
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/.." && pwd)"
PORT="${PORT:-1337}"

# What is missing on a fresh machine.
APT_UPDATED=
apt_install() {
  [ -n "$APT_UPDATED" ] || { apt-get update; APT_UPDATED=1; }
  DEBIAN_FRONTEND=noninteractive apt-get install -y "$@"
}
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || apt_install postgresql
command -v aapt >/dev/null || apt_install aapt
[ -f /usr/share/android-framework-res/framework-res.apk ] || apt_install android-framework-res
[ -d "$HERE/server/node_modules" ] || (cd "$HERE/server" && npm ci --no-audit --no-fund)
PGBIN="$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)"

free_port() { node -e 'const s = require("net").createServer().listen(0, "127.0.0.1", () => { console.log(s.address().port); s.close(); })'; }
if (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; then echo "port $PORT is in use" >&2; exit 1; fi

WORK="$(mktemp -d)"
mkdir -p "$ROOT/target"
LOG="$ROOT/target/stub-server.log"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" != 0 ] || chown postgres "$WORK"

SERVER_PID=
cleanup() {
  echo "--- tail of the server log ($LOG) ---"
  tail -n 40 "$LOG" 2>/dev/null || true
  [ -z "$SERVER_PID" ] || kill "$SERVER_PID" 2>/dev/null || true
  as_pg "$PGBIN/pg_ctl" -D "$WORK/data" -m fast stop >/dev/null 2>&1 || true
  rm -rf "$WORK"
}
trap cleanup EXIT

# Scratch PostgreSQL cluster on 127.0.0.1 only, on a free port.
PGPORT="$(free_port)"
as_pg "$PGBIN/initdb" -D "$WORK/data" -U postgres -A trust >/dev/null
as_pg "$PGBIN/pg_ctl" -D "$WORK/data" -l "$WORK/postgres.log" -w \
  -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $WORK" start >/dev/null
as_pg "$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres smartphonelocator

# Remote Config values; the file in the repository points at port 1337.
CONFIG="$HERE/remote-config.json"
if [ "$PORT" != 1337 ]; then
  sed "s/127.0.0.1:1337/127.0.0.1:$PORT/g" "$CONFIG" > "$WORK/remote-config.json"
  CONFIG="$WORK/remote-config.json"
fi

(cd "$HERE/server" && exec env PORT="$PORT" REMOTE_CONFIG="$CONFIG" \
  DATABASE_URI="postgres://postgres@127.0.0.1:$PGPORT/smartphonelocator" node server.js) > "$LOG" 2>&1 &
SERVER_PID=$!
for i in $(seq 1 60); do
  curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null && grep -q "fleet API stand-in on" "$LOG" && break
  kill -0 "$SERVER_PID" 2>/dev/null || { echo "the server stopped" >&2; exit 1; }
  sleep 1
done
curl -sf "http://127.0.0.1:$PORT/parse/health" >/dev/null || { echo "the server did not answer" >&2; exit 1; }
echo "servers up: PostgreSQL on 127.0.0.1:$PGPORT, parse-server and fleet API stand-in on 127.0.0.1:$PORT"

cd "$ROOT" && mvn -q test -Dtest=AppLauncher \
  -Dparse.server="http://127.0.0.1:$PORT/parse" -Dremoteconfig.file="$CONFIG"
