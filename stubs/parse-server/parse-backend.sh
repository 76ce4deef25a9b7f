#!/usr/bin/env bash
# The app's Parse backend on loopback: PostgreSQL 15 (own cluster, port 5433) + parse-server on 127.0.0.1:1337.
# Usage: parse-backend.sh start|stop      (idempotent; state in $PARSE_STATE, default <here>/.state)
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"; SRV="$HERE/server"
STATE="${PARSE_STATE:-$HERE/.state}"; PGDATA="$STATE/pg"; PGBIN=/usr/lib/postgresql/15/bin; PGPORT=5433
HEALTH=http://127.0.0.1:1337/parse/health
pg() { runuser -u postgres -- "$@"; }
# The reference rows the app names by objectId (ParseUtils.DataType and BeaconType) are put in
# place with their fixed ids. The fields the app compares with "not equal" are declared first: on
# PostgreSQL such a query matches nothing while its column does not exist yet.
FIELDS="DataType:type:String BeaconUUID:type:String _User:isConnect:Boolean tag_register:isBadge:Boolean
  tag_register:isTempProbe:Boolean tag_register:isBeacon:Boolean tag_register:bUuid:Pointer:BeaconUUID
  AlertList:dismiss:Boolean Message:isBroadcast:Boolean DataLog:status:Number"
seed() {
  for f in $FIELDS; do
    IFS=: read -r cls field type target <<< "$f"
    body="{\"fields\":{\"$field\":{\"type\":\"$type\"${target:+,\"targetClass\":\"$target\"}}}}"
    for method in POST PUT; do   # create the class with the field, or add the field to it
      curl -s -o /dev/null -X $method -H "X-Parse-Application-Id: quavarelAppId" -H "Content-Type: application/json" \
        -H "X-Parse-Master-Key: ${PARSE_MASTER_KEY:-quavarelMasterKey}" -d "$body" "http://127.0.0.1:1337/parse/schemas/$cls"
    done
  done
  pg psql -q -h 127.0.0.1 -p $PGPORT -U postgres -d parse -v ON_ERROR_STOP=1 -f "$HERE/seed.sql"
}
case "${1:-start}" in
start)
  if [ ! -x "$PGBIN/initdb" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql-15 >/dev/null; fi
  [ -d "$SRV/node_modules/parse-server" ] || (cd "$SRV" && npm ci --no-audit --no-fund --loglevel=error)
  mkdir -p "$STATE"; chmod 755 "$STATE"
  if [ ! -s "$PGDATA/PG_VERSION" ]; then
    install -d -o postgres -g postgres -m 700 "$PGDATA"
    pg "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust -E UTF8 >/dev/null; fi
  if ! pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
    pg "$PGBIN/pg_ctl" -D "$PGDATA" -w -l "$PGDATA/server.log" \
       -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $PGDATA -c fsync=off" start >/dev/null; fi
  pg psql -h 127.0.0.1 -p $PGPORT -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
    || pg "$PGBIN/createdb" -h 127.0.0.1 -p $PGPORT -U postgres parse
  if [ "${PARSE_POSTGIS:-0}" = 1 ]; then   # only geo queries ($nearSphere/$geoWithin/$centerSphere) need PostGIS
    dpkg -s postgresql-15-postgis-3 >/dev/null 2>&1 || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive \
      apt-get install -y -qq --no-install-recommends postgresql-15-postgis-3 >/dev/null; }
    pg psql -h 127.0.0.1 -p $PGPORT -U postgres -d parse -qc "CREATE EXTENSION IF NOT EXISTS postgis"; fi
  if ! curl -sf "$HEALTH" >/dev/null; then
    (cd "$STATE"; nohup node "$SRV/node_modules/parse-server/bin/parse-server" "$SRV/config.js" \
       >"$STATE/parse-server.log" 2>&1 & echo $! >"$STATE/parse-server.pid")   # cwd: fs files adapter writes ./files
    for i in $(seq 1 120); do curl -sf "$HEALTH" >/dev/null && break
      kill -0 "$(cat "$STATE/parse-server.pid")" 2>/dev/null || { tail -30 "$STATE/parse-server.log"; exit 1; }
      sleep 0.5; done
  fi
  seed
  curl -sf "$HEALTH" && echo " parse-server up at http://127.0.0.1:1337/parse (log: $STATE/parse-server.log)" ;;
stop)
  if [ -f "$STATE/parse-server.pid" ]; then P=$(cat "$STATE/parse-server.pid"); kill "$P" 2>/dev/null || true
    for i in $(seq 1 50); do kill -0 "$P" 2>/dev/null || break; sleep 0.2; done; rm -f "$STATE/parse-server.pid"; fi
  if [ -s "$PGDATA/PG_VERSION" ]; then pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast stop >/dev/null 2>&1 || true; fi
  echo stopped ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
