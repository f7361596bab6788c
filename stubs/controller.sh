#!/bin/sh
# Stand-in for the controller (see Controller.java): links a pty pair, the program's end as
# /dev/ttyUSB9 (or $1; needs root), and runs the simulated controller on the other end.
port=${1:-/dev/ttyUSB9}
end=/tmp/elsaria-controller
socat pty,raw,echo=0,link=$end pty,raw,echo=0,wait-slave,ignoreeof,link="$port" &
trap 'kill $! 2>/dev/null' EXIT
while [ ! -e "$end" ]; do sleep 0.1; done
java "$(dirname "$0")/Controller.java" "$end"
