#!/bin/bash
# Starts the stand-ins the app talks to (run as root; JDK only):
#  - network namespace "sockstub" with a veth pair: host side veth-host 10.231.77.1/24 (the app's "Wi-Fi"),
#    namespace side veth-sock 10.231.77.2/24 (+ .3 .. for further simulated sockets), lo up;
#  - stubs/socket/SocketStub.java inside it: the Wi-Fi power sockets (UDP 8530, pairing UDP 49999) and the
#    cloud relay session server (TCP 10.231.77.2:9532);
#  - stubs/socket/CloudBootstrap.java on the host: the cloud relay bootstrap on 127.0.0.1:9531;
#  - stubs/cloud/CloudServer.java on the host (if present): the HTTP(S) cloud on 127.0.0.1:80/443.
# Files in $STUB_RUN (default /tmp/stubs): logs, pid files, hosts, cloud.p12 + truststore.p12, env, socket.ctl.
# Usage: stubs/start.sh [SocketStub options]   (default: --sockets 5 --pairing 1 --cloud-only 02AB00000005)
# Re-running stops the previous set first (stubs/stop.sh).
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
RUN=${STUB_RUN:-/tmp/stubs}
NS=sockstub HOST_IP=10.231.77.1 NS_IP=10.231.77.2 NET=10.231.77 MAX_SOCKETS=${STUB_MAX_SOCKETS:-16}
SESSION_PORT=9532
[ "$(id -u)" = 0 ] || { echo "start.sh: run as root" >&2; exit 1; }
[ $# -gt 0 ] || set -- --sockets 5 --pairing 1 --cloud-only 02AB00000005

"$HERE/stop.sh"
mkdir -p "$RUN"
cd "$HERE/.."

# network namespace with a veth pair; one address per simulated socket
ip netns add $NS
ip link add veth-host type veth peer name veth-sock
ip link set veth-sock netns $NS
ip addr add $HOST_IP/24 dev veth-host
ip link set veth-host up
ip netns exec $NS ip link set lo up
for i in $(seq 2 $((MAX_SOCKETS + 1))); do ip netns exec $NS ip addr add $NET.$i/24 dev veth-sock; done
ip netns exec $NS ip link set veth-sock up

# start NAME CMD...: background, own session, log + pid file (the pid is that of the java process)
start() {
    local name=$1; shift
    # fds above 2 are closed: a lock held by the caller (flock /tmp/apptest.lock bash stubs/start.sh) must not live on
    setsid bash -c 'echo $$ > "$0"; for f in /proc/$$/fd/*; do n=${f##*/}; [ "$n" -gt 2 ] && eval "exec $n>&-"; done 2>/dev/null; exec "$@"' \
        "$RUN/$name.pid" "$@" > "$RUN/$name.log" 2>&1 < /dev/null &
}
wait_for() {   # wait_for NAME PATTERN: until the log shows PATTERN
    for _ in $(seq 1 60); do
        grep -q "$2" "$RUN/$1.log" 2>/dev/null && return 0
        [ -f "$RUN/$1.pid" ] && ! kill -0 "$(cat "$RUN/$1.pid")" 2>/dev/null && break
        sleep 0.5
    done
    echo "start.sh: $1 did not come up, see $RUN/$1.log:" >&2; tail -5 "$RUN/$1.log" >&2; exit 1
}

mkfifo "$RUN/socket.ctl"
: > "$RUN/socket-state.log"
start socket ip netns exec $NS java stubs/socket/SocketStub.java --bind $NS_IP --session-port $SESSION_PORT \
    --state-log "$RUN/socket-state.log" --control "$RUN/socket.ctl" "$@"
start bootstrap java stubs/socket/CloudBootstrap.java --bind 127.0.0.1 --port 9531 \
    --session-ip $NS_IP --session-port $SESSION_PORT

# hosts file and certificates for the app JVM
echo "127.0.0.1 localhost api.example server.example api.service.example updates.example cloud-server.example" > "$RUN/hosts"
SAN=dns:api.service.example,dns:api.example,dns:server.example,dns:updates.example
if [ ! -f "$RUN/truststore.p12" ] || ! keytool -list -v -keystore "$RUN/cloud.p12" -storepass changeit 2>/dev/null | grep -q updates.example; then
    rm -f "$RUN/cloud.p12" "$RUN/truststore.p12" "$RUN/cloud.cer"
    keytool -genkeypair -alias cloud -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
        -ext SAN=$SAN -storetype PKCS12 -keystore "$RUN/cloud.p12" -storepass changeit >/dev/null 2>&1
    keytool -exportcert -alias cloud -keystore "$RUN/cloud.p12" -storepass changeit -file "$RUN/cloud.cer" >/dev/null 2>&1
    keytool -importcert -noprompt -alias cloud -file "$RUN/cloud.cer" -storetype PKCS12 \
        -keystore "$RUN/truststore.p12" -storepass changeit >/dev/null 2>&1
fi
if [ -f stubs/cloud/CloudServer.java ]; then
    start cloud java stubs/cloud/CloudServer.java --http-port 80 --https-port 443 --bind 127.0.0.1 \
        --keystore "$RUN/cloud.p12" --outbox "$RUN/outbox.txt"
fi

wait_for socket "listening on UDP 8530"
wait_for bootstrap "bootstrap on"
[ -f "$RUN/cloud.pid" ] && wait_for cloud "http on"

cat > "$RUN/env" <<EOF
# for the app JVM / tests (source this file)
STUB_RUN=$RUN
# the app's Wi-Fi: WifiInfo ip / DhcpInfo.ipAddress and DhcpInfo.netmask (broadcast $NET.255)
STUB_HOST_IP=$HOST_IP
STUB_NETMASK=255.255.255.0
# the same as Android's little-endian ints
STUB_DHCP_IP_INT=$(( (1 << 24) | (77 << 16) | (231 << 8) | 10 ))
STUB_DHCP_NETMASK_INT=$(( (255 << 16) | (255 << 8) | 255 ))
# first simulated socket; socket i has $NET.(1+i)
STUB_SOCKET_IP=$NS_IP
# control FIFO of the socket stand-in (echo state > it; see SocketStub's top comment) and its state log
STUB_CONTROL=$RUN/socket.ctl
STUB_STATE_LOG=$RUN/socket-state.log
STUB_JAVA_OPTS="-Djdk.net.hosts.file=$RUN/hosts -Djavax.net.ssl.trustStore=$RUN/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12"
EOF
grep "INFO 02\|INFO [0-9A-F]\{12\}" "$RUN/socket.log" | sed 's/^[0-9:]* INFO /socket: /' || true
echo "bootstrap: 127.0.0.1:9531 -> session $NS_IP:$SESSION_PORT"
[ -f "$RUN/cloud.pid" ] && echo "cloud: http://127.0.0.1:80 https://127.0.0.1:443"
echo "--- env ($RUN/env) ---"
cat "$RUN/env"
