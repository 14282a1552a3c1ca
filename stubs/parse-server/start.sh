#!/usr/bin/env bash
# Starts the Parse server stand-in (index.js) on http://127.0.0.1:1337/parse, in the background,
# with its log in server.log. Installs what is missing first: PostgreSQL 15 with PostGIS (apt),
# the database "situo" with the postgis extension, the npm packages. Safe to run twice: what is
# there and running is left as it is.
set -euo pipefail
cd "$(dirname "$0")"

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_postgres() { as_root runuser -u postgres -- "$@"; }

if ! dpkg -s postgresql-15 postgresql-15-postgis-3 >/dev/null 2>&1; then
  as_root apt-get install -y postgresql-15 postgresql-15-postgis-3
fi
as_root pg_ctlcluster 15 main status >/dev/null 2>&1 || as_root pg_ctlcluster 15 main start

if [ -z "$(as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'situo'")" ]; then
  as_postgres psql -qc "CREATE ROLE situo LOGIN PASSWORD 'situo'"
fi
if [ -z "$(as_postgres psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'situo'")" ]; then
  as_postgres psql -qc "CREATE DATABASE situo OWNER situo"
fi
as_postgres psql -qd situo -c "SET client_min_messages TO WARNING" -c "CREATE EXTENSION IF NOT EXISTS postgis"

[ -d node_modules/parse-server ] || npm ci --no-audit --no-fund

health() { curl -sf http://127.0.0.1:1337/parse/health >/dev/null; }
if ! health; then
  nohup node index.js >> server.log 2>&1 &
  for _ in $(seq 1 60); do health && break; sleep 1; done
fi
health || { tail -20 server.log; echo "Parse server stand-in did not start" >&2; exit 1; }
echo "Parse server stand-in running on http://127.0.0.1:1337/parse"
