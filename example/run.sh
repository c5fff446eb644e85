#!/usr/bin/env bash
# Runs the example (ExampleApp) under Robolectric against the stand-in call server, which it starts if
# it isn't running. Usage: example/run.sh [ROOM] [SECONDS] [NAME...]; HOST and PORT from the environment.
# Each NAME is one participant in ROOM: each starts 10 s after the one before and leaves 20 s sooner,
# so the first sees the others join, publish and leave.
set -euo pipefail
cd "$(dirname "$0")/.."
room=${1:-example}; seconds=${2:-60}; shift $(($# < 2 ? $# : 2))
names=("${@:-Alice}")
bash stubs/server/setup.sh start
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/example.classpath
tls=stubs/server/tls
for i in "${!names[@]}"; do
  sleep $((i * 10))
  java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=$tls/hosts \
    -Djavax.net.ssl.trustStore=$tls/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit \
    -Dexample.name="${names[$i]}" -Dexample.room="$room" -Dexample.seconds=$((seconds - 20 * i)) \
    -Dexample.host="${HOST:-meet.tenant-one.example}" -Dexample.port="${PORT:-443}" \
    -cp "target/test-classes:target/classes:$(cat target/example.classpath)" \
    org.junit.runner.JUnitCore world.edgecenter.edgeconf.videocalls.example.ExampleApp &
done
wait
