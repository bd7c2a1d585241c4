#!/usr/bin/env bash
# Runs the page host on example/rod.zul as its client would: once the page is drawn, the requests of
# example/rod-requests.jsonl go in, with MODEL replaced by the $id$ the page gave the listbox's model
# ($id$s are identity hashes, new in each run). The requests reach the host through a named pipe.
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
mkfifo "$dir/requests"
mvn -B -q test-compile exec:java -Dexec.mainClass=example.PageHost \
    -Dexec.args="example/rod.zul $dir/requests" > "$dir/out" 2>&1 &
host=$!
until grep -q '"items":{"\$id\$"' "$dir/out"; do
    kill -0 $host 2>/dev/null || { cat "$dir/out"; exit 1; }
    sleep 0.2
done
model=$(grep -o '"items":{"\$id\$":"[0-9a-z]*"' "$dir/out" | cut -d'"' -f6)
sed "s/MODEL/$model/g" example/rod-requests.jsonl > "$dir/requests"
wait $host
cat "$dir/out"
