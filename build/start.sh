#!/usr/bin/env bash
# The start: builds, then runs the app in Robolectric (the Application from the manifest, then
# MainActivity through its lifecycle) and plays the Dart side and the system from standard input
# (commands: src/test/java/com/zenbefen/zenbefen/start/StartScript.java).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test-classpath.txt < /dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-exports java.base/jdk.internal.access=ALL-UNNAMED -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" com.zenbefen.zenbefen.start.Start
