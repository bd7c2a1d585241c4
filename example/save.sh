#!/usr/bin/env bash
# Plays the client of example/save.zul: runs the page host (the README command) with its requests
# read from a pipe, takes the $id$ of vm and vm.person from the page the host prints, and sends
# example/save-requests.jsonl with them in place of {vm} and {person}.
set -euo pipefail
cd "$(dirname "$0")/.."
pipe=$(mktemp -u) out=$(mktemp)
mkfifo "$pipe"
trap 'rm -f "$pipe" "$out"' EXIT
mvn -B -q test-compile exec:java -Dexec.mainClass=example.PageHost -Dexec.args="example/save.zul $pipe" > "$out" &
until grep -q '\$id\$' "$out"; do kill -0 $! 2>/dev/null || { cat "$out"; exit 1; }; sleep 1; done
id() { grep -o "$1"':{"\$id\$":"[a-z0-9]*"' "$out" | head -1 | sed 's/.*:"\(.*\)"/\1/'; }
sed "s/{vm}/$(id "'vm'")/g; s/{person}/$(id '"person"')/g" example/save-requests.jsonl > "$pipe"
wait $!
cat "$out"
