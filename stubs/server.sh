#!/usr/bin/env bash
# STAND-IN launcher: builds the classpath and starts the server stand-in stubs/TachoServer.java on
# the program's compiled classes. Run from the project root.
set -e
cd "$(dirname "$0")/.."
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" stubs/TachoServer.java
