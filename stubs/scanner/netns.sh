#!/bin/bash
# Stand-in for the scanner device: makes (once; a namespace left by an earlier run stays) the
# network namespace "mibox" the stand-in scanner runs in. Host end mibox0 10.231.7.1/24; namespace
# end mibox1 with the scanner addresses 10.231.7.2 and 10.231.7.3, default route via the host end
# so the scanner can connect back to any address of the host. Needs root and iproute2.
set -e
NS=mibox
ip netns list | grep -qw "^$NS" || ip netns add $NS
ip link show mibox0 >/dev/null 2>&1 || ip link add mibox0 type veth peer name mibox1 netns $NS
ip addr replace 10.231.7.1/24 brd + dev mibox0
ip link set mibox0 up
ip -n $NS addr replace 10.231.7.2/24 brd + dev mibox1
ip -n $NS addr replace 10.231.7.3/24 brd + dev mibox1
ip -n $NS link set lo up
ip -n $NS link set mibox1 up
ip -n $NS route replace default via 10.231.7.1
ip route replace 239.255.7.0/24 dev mibox0   # the multicast search goes into the namespace
