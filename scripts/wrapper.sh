#!/usr/bin/env bash
# Starts the Wrapper with what it needs: the build, Prosody, the LEC server stand-in, and the
# arguments given: a properties file such as examples/wrapper.properties.
set -e
cd "$(dirname "$0")/.."
[ -d target/lib ] || mvn -q -B package -DskipTests
bash scripts/prosody.sh
bash scripts/lec-server.sh
exec java -cp "target/classes:target/lib/*" org.mitre.xtrim.translation.Wrapper "$@"
