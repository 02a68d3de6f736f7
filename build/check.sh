#!/usr/bin/env bash
# Compiles the given sources (and what they reference) against the libraries and the generated R; prints errors.
cd "$(dirname "$0")/.."
[ -f target/cp.txt ] || mvn -B -o -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >/dev/null
out=$(mktemp -d)
javac -nowarn -proc:none -Xmaxerrs 2000 -encoding UTF-8 -d "$out" \
  -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath "src/main/java:stubs:target/generated-sources/r" -implicit:none "$@" 2>&1 | grep -v '^Note:'
rm -rf "$out"
