#!/bin/bash
# Stops what stubs/start.sh started (socket stand-in, cloud relay bootstrap, HTTP cloud stand-in) by their
# pid files and removes the network namespace "sockstub" and its veth pair. Logs, hosts and keystores stay
# in $STUB_RUN (default /tmp/stubs); --purge removes that directory too.
RUN=${STUB_RUN:-/tmp/stubs}
for name in socket bootstrap cloud; do
    f="$RUN/$name.pid"
    [ -f "$f" ] || continue
    pid=$(cat "$f")
    # only a process that still runs one of our stand-ins
    if [ -n "$pid" ] && tr '\0' ' ' < "/proc/$pid/cmdline" 2>/dev/null | grep -q 'stubs/'; then
        kill "$pid" 2>/dev/null
        for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
        kill -9 "$pid" 2>/dev/null
    fi
    rm -f "$f"
done
ip netns del sockstub 2>/dev/null
ip link del veth-host 2>/dev/null
rm -f "$RUN/socket.ctl"
[ "$1" = --purge ] && rm -rf "$RUN"
exit 0
