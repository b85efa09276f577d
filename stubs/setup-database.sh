#!/usr/bin/env bash
# Stand-in for the MySQL server, which these machines are not served: gets the local MariaDB
# ready for the back end. Starts MariaDB when it is not running (installing Debian's
# mariadb-server when it is absent), then creates the databases structure and warehouse and the
# user structure/structure for them. Running it twice is harmless.
set -eu

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin -uroot ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do
        mariadb-admin -uroot ping >/dev/null 2>&1 && break
        sleep 1
    done
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS structure;
CREATE DATABASE IF NOT EXISTS warehouse;
CREATE USER IF NOT EXISTS 'structure'@'%' IDENTIFIED BY 'structure';
CREATE USER IF NOT EXISTS 'structure'@'localhost' IDENTIFIED BY 'structure';
GRANT ALL ON structure.* TO 'structure'@'%', 'structure'@'localhost';
GRANT ALL ON warehouse.* TO 'structure'@'%', 'structure'@'localhost';
SQL
echo "MariaDB ready: databases structure and warehouse, user structure"
