#!/usr/bin/env bash
# Starts the app as the device would, under Robolectric, against the backend at $1
# (default http://127.0.0.1:8000). Type remote keys or text on standard input (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false -Dbackend="${1:-http://127.0.0.1:8000}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" org.junit.runner.JUnitCore com.zennerel.firestick.DeviceHost
