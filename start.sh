#!/usr/bin/env bash
# Starts the stand-in scanner on the page images in PAGES and the app on the phone (Robolectric),
# with the files of MB_FILES (optional) copied into the phone's MB folder. Type the user's actions
# (README) on standard input; "quit" ends both.
# usage: bash start.sh PAGES [MB_FILES]     (SCANNERS=2 for two scanners; SCANNER_ARGS="ADDR,PRODUCTID,CAPFILE[,CAPBYTE[,LEFTOUT]] ..."
#        for scanners of your own, as stubs/scanner/run.sh takes them)
set -u
cd "$(dirname "$0")"
[ -d "${1:-}" ] || { echo "usage: bash start.sh PAGES [MB_FILES]"; exit 1; }
pages=$(cd "$1" && pwd); files=${2:+$(cd "$2" && pwd)}
mkdir -p target && : > target/phone.in
bash stubs/scanner/run.sh "$pages" ${SCANNER_ARGS:-} > target/scanner.log 2>&1 &
scanner=$!
mvn -q -B test -Dtest=Phone -Dsurefire.failIfNoSpecifiedTests=false -Dphone.files="$files" \
    -Dphone.in="$PWD/target/phone.in" &
app=$!
while kill -0 $app 2>/dev/null && IFS= read -r line; do echo "$line" >> target/phone.in; done
echo quit >> target/phone.in
wait $app
kill $scanner   # run.sh ends as the stand-in's own process
