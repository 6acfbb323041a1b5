#!/usr/bin/env bash
# Recomputes the pom's list of sources kept out of the build: javac runs over every source and
# the files with errors are dropped until the rest compiles. Run after `mvn -B generate-sources`.
set -euo pipefail
cd "$(dirname "$0")/.."
work=$(mktemp -d)
mvn -B -q dependency:build-classpath -Dmdep.outputFile="$work/cp" -Dmdep.includeScope=compile >/dev/null
cp="target/classes:$(tr ':' '\n' < "$work/cp" | grep -v '\.aar$' | paste -sd:)"
find src/main/java -name '*.java' | sort > "$work/all"
cp "$work/all" "$work/in"
while :; do
  rm -rf "$work/out" && mkdir "$work/out"
  javac -nowarn -proc:none -Xmaxerrs 100000 -encoding UTF-8 --release 17 -cp "$cp" -d "$work/out" \
    $(find target/generated-sources/r stubs/sdk -name '*.java' 2>/dev/null) $(cat "$work/in") > "$work/log" 2>&1 || true
  grep -oE '^src/main/java/[^:]+\.java' "$work/log" | sort -u > "$work/bad" || true
  [ -s "$work/bad" ] || break
  comm -23 "$work/in" "$work/bad" > "$work/next" && mv "$work/next" "$work/in"
done
comm -23 "$work/all" "$work/in" | sed 's#^src/main/java/##; s#.*#            <exclude>&</exclude>#' > "$work/excludes"
python3 - "$work/excludes" <<'PY'
import re, sys
pom = open('pom.xml').read()
excludes = open(sys.argv[1]).read().rstrip('\n')
pom = re.sub(r'(<excludes>\n).*?(\s*</excludes>)', lambda m: m.group(1) + excludes + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
PY
echo "$(wc -l < "$work/excludes") sources left out"
rm -rf "$work"
