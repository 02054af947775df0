#!/usr/bin/env bash
# Starts the local XMPP server, Debian's Prosody, on localhost:5222 (the Wrapper's fixed port) with
# its own config and data in .prosody/, and registers the accounts that examples/ and the tests use.
# Installs Prosody when it is missing; does nothing more when something already listens on 5222.
set -e
cd "$(dirname "$0")/.."
dir=$PWD/.prosody
if ! command -v prosody >/dev/null; then
  apt-get update -q && apt-get install -y -q prosody
  service prosody stop >/dev/null 2>&1 || true
fi
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
listening && exit 0
mkdir -p "$dir/data" "$dir/certs"
cat > "$dir/prosody.cfg.lua" <<CFG
run_as_root = true
pidfile = "$dir/prosody.pid"
data_path = "$dir/data"
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
VirtualHost "localhost"
CFG
for account in translator1:translator1pass tester:testerpass; do
  prosodyctl --config "$dir/prosody.cfg.lua" register "${account%%:*}" localhost "${account#*:}"
done
nohup prosody -F --config "$dir/prosody.cfg.lua" >>"$dir/prosody.log" 2>&1 &
for i in $(seq 1 50); do listening && exit 0; sleep 0.2; done
echo "Prosody did not start; see $dir/prosody.log" >&2
exit 1
