#!/usr/bin/env bash
# Installs and starts what the tests need: a virtual display for the archiver's graph window and
# a local PostgreSQL server with the archiver's role and database (see resources/jdbc.properties).
set -euo pipefail
need=()
command -v xvfb-run >/dev/null || need+=(xvfb xauth)
ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi
cluster=$(pg_lsclusters --no-header | awk 'NR==1 {print $1" "$2}')
if [ -z "$cluster" ]; then
  version=$(ls /usr/lib/postgresql | sort -n | tail -1)
  pg_createcluster "$version" main >/dev/null
  cluster="$version main"
fi
pg_ctlcluster $cluster start 2>/dev/null || true
for i in $(seq 1 30); do pg_isready -q -h localhost && break; sleep 1; done
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_roles WHERE rolname='archiver'\"" | grep -q 1 \
  || su postgres -c "psql -q -c \"CREATE ROLE archiver LOGIN PASSWORD 'archiver'\""
su postgres -c "psql -q -tc \"SELECT 1 FROM pg_database WHERE datname='example'\"" | grep -q 1 \
  || su postgres -c "createdb -O archiver example"
