#!/usr/bin/env bash
# Starts the LEC translation server stand-in (stubs/standin/LecServer.java) in the background on
# localhost:18080, the lec.server of examples/, unless something already listens there.
set -e
cd "$(dirname "$0")/.."
listening() { (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null; }
listening && exit 0
nohup java -cp target/classes standin.LecServer 18080 "en fr de es" "HTEn HTFr" "UserDict" >target/lec-server.log 2>&1 &
for i in $(seq 1 50); do listening && exit 0; sleep 0.2; done
echo "The LEC stand-in did not start; see target/lec-server.log" >&2
exit 1
