#!/usr/bin/env bash
# Stops what scripts/services-start.sh started: the HBase+Phoenix stand-in (and deletes its data dir),
# Redis, MariaDB, FTP and SMTP. Idempotent: services that are not running are skipped.
set -uo pipefail

REDIS_PASSWORD="${REDIS_PASSWORD:-gather}"
RUN_DIR="${SERVICES_RUN_DIR:-/tmp/gather-services}"
HBASE_DATA="${HBASE_DATA_DIR:-/tmp/gather-hbase}"
PIDF="$RUN_DIR/hbase.pid"
log() { echo "[services] $*"; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# ---------- HBase + Phoenix stand-in ----------
pid=$(cat "$PIDF" 2>/dev/null || true)
if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q stub.HBaseLauncher "/proc/$pid/cmdline" 2>/dev/null; then
  kill -TERM "$pid"
  for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  if kill -0 "$pid" 2>/dev/null; then
    log "hbase stand-in still running after 60 s: killing it"
    kill -KILL "$pid"
  fi
  log "hbase stand-in stopped"
else
  log "hbase stand-in not running"
fi
rm -f "$PIDF"
rm -rf "$HBASE_DATA"

# ---------- Redis ----------
if command -v redis-cli >/dev/null && [ "$(redis-cli -h 127.0.0.1 -p 6379 -a "$REDIS_PASSWORD" --no-auth-warning ping 2>/dev/null)" = PONG ]; then
  redis-cli -h 127.0.0.1 -p 6379 -a "$REDIS_PASSWORD" --no-auth-warning shutdown nosave >/dev/null 2>&1
  for _ in $(seq 1 20); do port_open 6379 || break; sleep 0.5; done
  log "redis stopped"
else
  log "redis not running (or another password)"
fi

# ---------- MariaDB ----------
if command -v mysqladmin >/dev/null && mysqladmin -uroot --connect-timeout=2 ping >/dev/null 2>&1; then
  mysqladmin -uroot shutdown
  for _ in $(seq 1 40); do port_open 3306 || break; sleep 0.5; done
  log "mariadb stopped"
else
  log "mariadb not running"
fi

# ---------- FTP and SMTP ----------
for name in ftp smtp; do
  pid=$(cat "$RUN_DIR/$name.pid" 2>/dev/null || true)
  if [ -n "$pid" ] && kill -0 "$pid" 2>/dev/null && grep -q python3 "/proc/$pid/cmdline" 2>/dev/null; then
    kill -TERM "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    log "$name stopped"
  else
    log "$name not running"
  fi
  rm -f "$RUN_DIR/$name.pid"
done
