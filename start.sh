#!/usr/bin/env bash
# Builds the game, starts the server stand-in on 127.0.0.1:8123 and opens the game in MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/classes server.GameServer 8123 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --propertiesjad racer.jad zm.GameMIDlet
