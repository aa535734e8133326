#!/usr/bin/env bash
# The README's start command: builds the SDK, starts a local origin serving a small HLS stream,
# and runs the example host app, which plays the stream through P2pEngine's local proxy.
set -euo pipefail
cd "$(dirname "$0")/.."
ORIGIN_PORT=${ORIGIN_PORT:-18080}

mvn -B -q install -DskipTests
mvn -B -q -pl example dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="example/target/classes:example/target/androidx-test-monitor/classes.jar:$(cat example/target/classpath.txt)"

java -cp "$CP" com.galvilor.example.Origin "$ORIGIN_PORT" &
ORIGIN_PID=$!
trap 'kill $ORIGIN_PID 2>/dev/null' EXIT
sleep 1

java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.galvilor.example.HostApp \
    "http://127.0.0.1:$ORIGIN_PORT/live/master.m3u8"
