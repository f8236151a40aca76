#!/usr/bin/env bash
# Sobe o PostgreSQL do perfil local (ArquivoConfiguracao.setConfigLocalHost):
# localhost:15432, usuario postgres, senha SENHA_BANCO_LOCAL, banco bd_isa.
set -euo pipefail
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
DADOS=${PGDATA_ISA:-/var/tmp/pg-bd_isa}
export PGPASSWORD=SENHA_BANCO_LOCAL
como_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
if ! "$PGBIN/pg_isready" -q -h localhost -p 15432; then
  if [ ! -f "$DADOS/PG_VERSION" ]; then
    mkdir -p "$DADOS"; [ "$(id -u)" = 0 ] && chown postgres "$DADOS"
    SENHA=$(mktemp); echo "$PGPASSWORD" > "$SENHA"; chmod 644 "$SENHA"
    como_postgres "$PGBIN/initdb" -D "$DADOS" -U postgres --auth=md5 --pwfile="$SENHA" -E UTF8 >/dev/null
    rm -f "$SENHA"
  fi
  como_postgres "$PGBIN/pg_ctl" -D "$DADOS" -l "$DADOS/log.txt" -w -o "-p 15432 -k /tmp -c listen_addresses=localhost" start
fi
psql -h localhost -p 15432 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='bd_isa'" | grep -q 1 \
  || psql -h localhost -p 15432 -U postgres -c "CREATE DATABASE bd_isa"
# Tabelas (migrações Flyway, o mesmo histórico que a partida confere) e o terminal 1 livre.
cd "$(dirname "$0")/.." && mvn -q -B flyway:migrate
