#!/bin/bash
# Stand-in for the scanner device: runs netns.sh, then ScannerStandIn inside the namespace (as root).
#   stubs/scanner/run.sh PAGES                 one scanner: 10.231.7.2, SV-A410, cap-autosize.xml
#   SCANNERS=2 stubs/scanner/run.sh PAGES      and a second: 10.231.7.3, SV-F220, cap-fixedpaper.xml
#   stubs/scanner/run.sh PAGES ADDR,PRODUCTID,CAPFILE[,CAPBYTE[,LEFTOUT]] ...   scanners of your own, e.g.
#     10.231.7.2,N/A,stubs/scanner/cap-autosize.xml,0      (refused: powered off)
#     10.231.7.2,SV-A410,stubs/scanner/cap-autosize.xml,1,ScanToApp   (no ScanToApp in Functions)
#   PAGE_MS=ms sets the time a page takes (default 1000).
# The app (on the host) must be given these default-preference values so that discovery reaches
# the stand-in and nothing else:
#   search_broadcast_ip = 10.231.7.255   the namespace subnet's broadcast; every scanner address
#                                        answers it once per request copy
#   search_multicast_ip = 239.255.7.245  a group that netns.sh routes into the namespace, where
#                                        the stand-in has joined it; SearchScanner2 keeps one
#                                        scanner per address when it merges both lists.
# scanner_ip is then set by discovery (10.231.7.2 / 10.231.7.3).
set -e
DIR=$(cd "$(dirname "$0")" && pwd)
PAGES=${1:?usage: run.sh PAGES [ADDR,PRODUCTID,CAPFILE[,CAPBYTE[,LEFTOUT]] ...]}
shift
if [ $# -eq 0 ]; then
    set -- "10.231.7.2,SV-A410,$DIR/cap-autosize.xml"
    [ "${SCANNERS:-1}" = 2 ] && set -- "$@" "10.231.7.3,SV-F220,$DIR/cap-fixedpaper.xml"
fi
bash "$DIR/netns.sh"
exec ip netns exec mibox java "$DIR/ScannerStandIn.java" "$(cd "$PAGES" && pwd)" "$@"
