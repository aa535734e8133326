#!/usr/bin/env bash
# The README's start command: builds the SDK, starts the tracker and signaling stand-in and a
# local origin serving a small stream as HLS, DASH and MP4 and a file, then runs the example host
# app as two peers (two JVMs): the second starts once the first is a few segments into the first
# stream, and both play each stream at a player's pace, the second behind the first in the same
# channel, so that it gets segments, ranges and file pieces from the first.
set -euo pipefail
cd "$(dirname "$0")/.."
ORIGIN_PORT=${ORIGIN_PORT:-18080}
TRACKER_PORT=${TRACKER_PORT:-18081}
SIGNALER_PORT=${SIGNALER_PORT:-18082}
ORIGIN="http://127.0.0.1:$ORIGIN_PORT"
TRACKER="http://127.0.0.1:$TRACKER_PORT"
SIGNALER="ws://127.0.0.1:$SIGNALER_PORT"

mvn -B -q install -DskipTests
mvn -B -q -pl example dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="example/target/classes:example/target/androidx-test-monitor/classes.jar:$(cat example/target/classpath.txt)"
PIDS=()
trap 'kill "${PIDS[@]}" 2>/dev/null' EXIT

java -cp "$CP" com.galvilor.standin.TrackerServer "$TRACKER_PORT" "$SIGNALER_PORT" &
PIDS+=($!)
java -cp "$CP" com.galvilor.example.Origin "$ORIGIN_PORT" &
PIDS+=($!)
sleep 1

HOST_APP=(java -Drobolectric.usePreinstrumentedJars=false -cp "$CP" com.galvilor.example.HostApp "$ORIGIN" "$TRACKER" "$SIGNALER")
rm -f example/target/peer1.log
"${HOST_APP[@]}" 30 2>/dev/null > >(sed -u "s/^/[peer1] /" | tee example/target/peer1.log) &
PIDS+=($!)
until grep -q "read /live/seg2.ts" example/target/peer1.log 2>/dev/null; do sleep 1; done
"${HOST_APP[@]}" 0 2>/dev/null | sed -u "s/^/[peer2] /"
