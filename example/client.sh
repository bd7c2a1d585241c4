#!/usr/bin/env bash
# Plays a page's client: runs the page host (the README command) with its requests read from a pipe,
# and once the page is drawn sends the request file with each {name} replaced by the $id$ that this
# run's page gave the bean under that name ($id$s are identity hashes, new in each run).
# Usage: example/client.sh example/save.zul example/save-requests.jsonl
set -euo pipefail
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
trap 'rm -rf "$dir"' EXIT
mkfifo "$dir/requests"
mvn -B -q test-compile exec:java -Dexec.mainClass=example.PageHost -Dexec.args="$1 $dir/requests" > "$dir/out" 2>&1 &
host=$!
until grep -q '\$id\$' "$dir/out"; do
    kill -0 $host 2>/dev/null || { cat "$dir/out"; exit 1; }
    sleep 0.2
done
script=""
for name in $(grep -o '{[a-z]*}' "$2" | sort -u | tr -d '{}'); do
    id=$(grep -o "[\"']$name[\"']:{\"\\\$id\\\$\":\"[0-9a-z]*\"" "$dir/out" | head -1 | sed 's/.*:"\(.*\)"/\1/')
    script="$script s/{$name}/$id/g;"
done
sed "$script" "$2" > "$dir/requests"
wait $host
cat "$dir/out"
