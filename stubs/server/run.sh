#!/bin/sh
# Stand-in server written for this project's tests and local runs: compiles stubs/server/java and
# starts it on http://localhost:8391 with stubs/server/accounts.json, until killed.
#
#   stubs/server/run.sh [port] [data file, relative to the project root]
#
# Jackson comes from the project's own dependencies (Maven resolves them, nothing is built).
# Extra JVM options go in JAVA_OPTS, e.g. JAVA_OPTS=-Dstubs.now=2025-06-18T10:30 to fix the clock.
set -e
cd "$(dirname "$0")/../.."

OUT=target/stub-server
mkdir -p "$OUT/classes"

if [ ! -s "$OUT/classpath.txt" ] || [ pom.xml -nt "$OUT/classpath.txt" ]; then
    mvn -q -B -f pom.xml dependency:build-classpath -Dmdep.outputFile="$OUT/deps.txt" > "$OUT/mvn.log" 2>&1 \
        || { cat "$OUT/mvn.log"; exit 1; }
    tr ':' '\n' < "$OUT/deps.txt" | grep '/jackson-[a-z]*-[0-9.]*\.jar$' | paste -sd: - > "$OUT/classpath.txt"
fi
CP=$(cat "$OUT/classpath.txt")

javac -nowarn -d "$OUT/classes" -cp "$CP" stubs/server/java/stubs/server/*.java
exec java $JAVA_OPTS -cp "$OUT/classes:$CP" stubs.server.StubServer "$@"
