#!/usr/bin/env bash
# Runs the example: builds the library and the stand-ins, starts the stand-in cloud server on 127.0.0.1,
# runs ExampleActivity under Robolectric against it, and stops the server.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD

# The library, target/libmci.so, the stand-in server and Robolectric's monitor classes; the class path.
mvn -B -q -DskipTests test dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example-cp.txt
cp="$root/target/classes:$root/target/monitor/classes.jar:$(cat target/example-cp.txt)"
rm -rf target/example-classes
javac -nowarn -d target/example-classes -cp "$cp" $(find example/src -name '*.java')

rm -f target/example-server.out
java -cp "target/test-classes:$cp" cloudserver.CloudServer --port 0 \
    --data stubs/cloud-server/cloud-data.json --lib target/libmci.so > target/example-server.out &
server=$!
trap 'kill $server' EXIT
# The server prints its base URL once it listens.
for _ in $(seq 100); do
    base=$(head -n 1 target/example-server.out)
    [ -n "$base" ] && break
    kill -0 $server
    sleep 0.1
done
[ -n "$base" ]
echo "stand-in cloud server: $base"

# Run from target/example-run: the SDK makes a log folder named after the channel in the working directory.
mkdir -p target/example-run
cd target/example-run
java -Drobolectric.usePreinstrumentedJars=false \
    -Dgamebox.server.host="$base" -Dgamebox.libcheck.url="${base}lib/check" \
    -Duploadlog.url="${base}log/" -Duploadlog.ip.url="${base}ip" \
    -Dexample.data="$root/stubs/cloud-server/cloud-data.json" \
    -cp "$root/target/example-classes:$cp" com.yd.elvetia.example.ExampleHost
