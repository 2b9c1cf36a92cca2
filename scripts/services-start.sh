#!/usr/bin/env bash
# Starts the runtime services for local runs and tests, all on loopback:
#   Redis       127.0.0.1:6379 (password $REDIS_PASSWORD)
#   MariaDB     127.0.0.1:3306 (database $MYSQL_DB, user $MYSQL_USER/$MYSQL_PASSWORD, conf/schema/mysql.sql loaded)
#   HBase+Phoenix stand-in (stubs/hbase): ZooKeeper 127.0.0.1:2181, znode /hbase-unsecure, conf/schema/hbase.sql run
#   FTP         127.0.0.1:2121 (user $FTP_USER/$FTP_PASSWORD, files under $FTP_DIR)
#   SMTP        127.0.0.1:2525 (no auth; received mails go to the Maildir $MAIL_DIR)
# Idempotent: whatever already runs is left alone. Run as root; installs redis-server, mariadb-server,
# python3-pyftpdlib and python3-aiosmtpd if missing.
# Stop everything with scripts/services-stop.sh.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
REDIS_PASSWORD="${REDIS_PASSWORD:-gather}"
MYSQL_DB="${MYSQL_DB:-gather}"
MYSQL_USER="${MYSQL_USER:-gather}"
MYSQL_PASSWORD="${MYSQL_PASSWORD:-gather}"
FTP_USER="${FTP_USER:-gather}"
FTP_PASSWORD="${FTP_PASSWORD:-gather}"
FTP_DIR="${FTP_DIR:-/tmp/gather-ftp}"                 # FTP root: report files
MAIL_DIR="${MAIL_DIR:-/tmp/gather-mail}"              # Maildir of the received mails
RUN_DIR="${SERVICES_RUN_DIR:-/tmp/gather-services}"   # logs and pid files
HBASE_DATA="${HBASE_DATA_DIR:-/tmp/gather-hbase}"     # mini cluster data, fresh on every start
HBASE_TIMEOUT="${HBASE_START_TIMEOUT:-180}"           # seconds to wait for the ready marker
MYSQL_DATADIR=/var/lib/mysql
STUB="$ROOT/stubs/hbase"
T0=$(date +%s)

mkdir -p "$RUN_DIR"
log() { echo "[services] $*"; }
die() { echo "[services] ERROR: $*" >&2; exit 1; }
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# ---------- packages ----------
need=()
command -v redis-server >/dev/null || need+=(redis-server)
command -v mysqld_safe >/dev/null || command -v mariadbd-safe >/dev/null || need+=(mariadb-server)
/usr/bin/python3 -c 'import pyftpdlib' 2>/dev/null || need+=(python3-pyftpdlib)
/usr/bin/python3 -c 'import aiosmtpd' 2>/dev/null || need+=(python3-aiosmtpd)
if ((${#need[@]})); then
  log "installing ${need[*]}"
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq
  # keep the packages' init scripts from starting their own daemons; this script starts them below
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d && chmod +x /usr/sbin/policy-rc.d
    trap 'rm -f /usr/sbin/policy-rc.d' EXIT
  fi
  apt-get install -y -qq --no-install-recommends "${need[@]}" >/dev/null
  rm -f /usr/sbin/policy-rc.d
  trap - EXIT
fi
command -v java >/dev/null || die "java not found (Java 17 needed)"
command -v mvn >/dev/null || die "mvn not found (Maven needed to build stubs/hbase)"

# ---------- Redis ----------
rcli() { redis-cli -h 127.0.0.1 -p 6379 --no-auth-warning "$@" 2>/dev/null; }
redis_up() { [ "$(rcli -a "$REDIS_PASSWORD" ping)" = PONG ] && [ "$(rcli ping)" != PONG ]; }
if redis_up; then
  log "redis already up"
else
  if [ "$(rcli ping)" = PONG ]; then
    log "a Redis without password answers on 6379: shutting it down"
    rcli shutdown nosave || true
    sleep 1
  fi
  port_open 6379 && die "port 6379 is taken by something that does not accept REDIS_PASSWORD"
  redis-server --bind 127.0.0.1 --port 6379 --requirepass "$REDIS_PASSWORD" --daemonize yes \
    --pidfile "$RUN_DIR/redis.pid" --logfile "$RUN_DIR/redis.log" --dir "$RUN_DIR" --save "" --appendonly no
  for _ in $(seq 1 20); do redis_up && break; sleep 0.5; done
  redis_up || die "redis did not start; see $RUN_DIR/redis.log"
  log "redis started"
fi

# ---------- MariaDB ----------
mysql_up() { mysqladmin -uroot --connect-timeout=2 ping >/dev/null 2>&1; }
if mysql_up; then
  log "mariadb already up"
else
  port_open 3306 && die "port 3306 is taken, but root cannot reach MariaDB through its socket"
  if [ ! -d "$MYSQL_DATADIR/mysql" ]; then
    log "initialising $MYSQL_DATADIR"
    mkdir -p "$MYSQL_DATADIR" && chown mysql:mysql "$MYSQL_DATADIR"
    mariadb-install-db --user=mysql --datadir="$MYSQL_DATADIR" > "$RUN_DIR/mariadb-install.log" 2>&1 \
      || die "mariadb-install-db failed; see $RUN_DIR/mariadb-install.log"
  fi
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  touch "$RUN_DIR/mariadb.err" && chown mysql:mysql "$RUN_DIR/mariadb.err"   # written by the mysql user
  safe=$(command -v mysqld_safe || command -v mariadbd-safe)
  nohup setsid "$safe" --user=mysql --datadir="$MYSQL_DATADIR" --bind-address=127.0.0.1 --port=3306 \
    --socket=/run/mysqld/mysqld.sock --skip-syslog --log-error="$RUN_DIR/mariadb.err" \
    > "$RUN_DIR/mariadb.log" 2>&1 < /dev/null &
  for _ in $(seq 1 60); do mysql_up && break; sleep 0.5; done
  mysql_up || die "mariadb did not start; see $RUN_DIR/mariadb.err"
  log "mariadb started"
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$MYSQL_DB\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$MYSQL_USER'@'localhost' IDENTIFIED BY '$MYSQL_PASSWORD';
CREATE USER IF NOT EXISTS '$MYSQL_USER'@'127.0.0.1' IDENTIFIED BY '$MYSQL_PASSWORD';
ALTER USER '$MYSQL_USER'@'localhost' IDENTIFIED BY '$MYSQL_PASSWORD';
ALTER USER '$MYSQL_USER'@'127.0.0.1' IDENTIFIED BY '$MYSQL_PASSWORD';
GRANT ALL PRIVILEGES ON \`$MYSQL_DB\`.* TO '$MYSQL_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$MYSQL_DB\`.* TO '$MYSQL_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
if [ -f "$ROOT/conf/schema/mysql.sql" ]; then
  mysql -uroot "$MYSQL_DB" < "$ROOT/conf/schema/mysql.sql" || die "loading conf/schema/mysql.sql failed"
  log "loaded conf/schema/mysql.sql into $MYSQL_DB"
fi

# ---------- FTP and SMTP (Debian's python3-pyftpdlib and python3-aiosmtpd) ----------
py_up() { # name port args...: starts /usr/bin/python3 -m args unless the port answers
  local name=$1 port=$2; shift 2
  if port_open "$port"; then log "$name already up (port $port)"; return; fi
  nohup setsid /usr/bin/python3 -m "$@" > "$RUN_DIR/$name.log" 2>&1 < /dev/null &
  echo $! > "$RUN_DIR/$name.pid"
  for _ in $(seq 1 20); do port_open "$port" && break; sleep 0.5; done
  port_open "$port" || die "$name did not start; see $RUN_DIR/$name.log"
  log "$name started"
}
mkdir -p "$FTP_DIR" "$MAIL_DIR"/{cur,new,tmp}   # a Maildir
py_up ftp 2121 pyftpdlib -i 127.0.0.1 -p 2121 -w -u "$FTP_USER" -P "$FTP_PASSWORD" -d "$FTP_DIR"
py_up smtp 2525 aiosmtpd -n -l 127.0.0.1:2525 -c aiosmtpd.handlers.Mailbox "$MAIL_DIR"

# ---------- HBase + Phoenix stand-in ----------
PIDF="$RUN_DIR/hbase.pid"
HLOG="$RUN_DIR/hbase.log"
hbase_pid() {
  local p
  p=$(cat "$PIDF" 2>/dev/null) || return 1
  kill -0 "$p" 2>/dev/null && grep -q stub.HBaseLauncher "/proc/$p/cmdline" 2>/dev/null && echo "$p"
}
if pid=$(hbase_pid); then
  [ -f "$HBASE_DATA/ready" ] && log "hbase stand-in already up (pid $pid)" || log "hbase stand-in is starting (pid $pid)"
else
  port_open 2181 && die "port 2181 is taken by another process (not the stand-in from $PIDF)"
  cp="$STUB/target/cp.txt"
  if [ ! -s "$cp" ] || [ ! -d "$STUB/target/classes/stub" ] \
     || [ -n "$(find "$STUB/pom.xml" "$STUB/jvm17.opts" "$STUB/src" -newer "$cp" -print -quit)" ]; then
    log "building stubs/hbase"
    # the classpath goes to a file: Debian's Maven prints colour codes on stdout even with -q
    if ! mvn -q -B -Dstyle.color=never -f "$STUB/pom.xml" package dependency:build-classpath \
         -Dmdep.outputFile="$cp" > "$RUN_DIR/build.log" 2>&1; then
      tail -n 40 "$RUN_DIR/build.log" >&2
      die "building stubs/hbase failed; log $RUN_DIR/build.log"
    fi
    touch "$cp"
  fi
  rm -rf "$HBASE_DATA"
  mkdir -p "$HBASE_DATA/tmp"
  cd "$ROOT"
  nohup setsid java @"$STUB/jvm17.opts" -Xmx1g -XX:-UsePerfData \
    -Dminicluster.data="$HBASE_DATA" -Djava.io.tmpdir="$HBASE_DATA/tmp" \
    -Dschema.file="$ROOT/conf/schema/hbase.sql" \
    -cp "$STUB/target/classes:$(cat "$cp")" stub.HBaseLauncher > "$HLOG" 2>&1 < /dev/null &
  pid=$!
  echo "$pid" > "$PIDF"
  log "hbase stand-in starting (pid $pid, log $HLOG)"
fi
for _ in $(seq 1 "$HBASE_TIMEOUT"); do
  [ -f "$HBASE_DATA/ready" ] && break
  if ! kill -0 "$pid" 2>/dev/null; then
    tail -n 40 "$HLOG" >&2
    die "hbase stand-in exited during start; log $HLOG"
  fi
  sleep 1
done
if [ ! -f "$HBASE_DATA/ready" ]; then
  tail -n 40 "$HLOG" >&2
  kill -TERM "$pid" 2>/dev/null || true
  die "hbase stand-in not ready after ${HBASE_TIMEOUT}s; stopped it; log $HLOG"
fi
grep -q 'schema FAILED' "$HLOG" && log "WARNING: some conf/schema/hbase.sql statements failed: grep 'schema FAILED' $HLOG"

echo "services up in $(( $(date +%s) - T0 ))s: redis 127.0.0.1:6379 | mariadb 127.0.0.1:3306 db=$MYSQL_DB user=$MYSQL_USER" \
  "| hbase/phoenix jdbc:phoenix:localhost:2181:/hbase-unsecure rootdir=$(cat "$HBASE_DATA/rootdir") (pid $pid)" \
  "| ftp 127.0.0.1:2121 user=$FTP_USER dir=$FTP_DIR | smtp 127.0.0.1:2525 maildir=$MAIL_DIR"
