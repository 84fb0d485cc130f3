#!/usr/bin/env bash
# Starts the two servers the code talks to, as root, and waits until both answer:
# MariaDB on localhost:3306 with the marketplace schema and the code's user, and
# Elasticsearch 6.8.23 OSS on localhost:9200, unpacked into .servers/ and run as user "elastic".
# Safe to run again while they are up.
set -e
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mysqladmin ping >/dev/null 2>&1 || service mariadb start
mysql -uroot < src/main/resources/schema.sql
mysql -uroot -e "CREATE USER IF NOT EXISTS 'dbuser'@'localhost' IDENTIFIED BY 'DB_PASSWORD_PLACEHOLDER';
  GRANT ALL ON marketplace.* TO 'dbuser'@'localhost';"

ES=.servers/elasticsearch-6.8.23
if ! curl -s localhost:9200 >/dev/null; then
  if [ ! -d $ES ]; then
    mvn -B -q dependency:copy -Dartifact=org.elasticsearch.distribution.zip:elasticsearch-oss:6.8.23:zip -DoutputDirectory=.servers
    unzip -q .servers/elasticsearch-oss-6.8.23.zip -d .servers
  fi
  id elastic >/dev/null 2>&1 || useradd -r -s /bin/bash elastic
  chown -R elastic $ES
  su elastic -c "ES_JAVA_OPTS='-Xms512m -Xmx512m -XX:+IgnoreUnrecognizedVMOptions' $ES/bin/elasticsearch -d -Ediscovery.type=single-node"
fi
for i in $(seq 120); do
  curl -s localhost:9200 >/dev/null && exit 0
  sleep 1
done
echo "Elasticsearch did not answer on localhost:9200" >&2
exit 1
