#!/bin/sh
# Stand-in for the service script of a product app (apps/<id>/bin/app.sh), named in its service.properties:
#   app.sh configure [--debug] -f <file>   keeps the bundle's settings as conf/service-config.properties
#   app.sh list jvm-options                prints -Dstandin.<id>.option=listed=yes
#   app.sh start [--debug]                 runs StandInServer in the background (classes from lib/ and the installation's lib/ext/)
#   app.sh stop [--debug]                  stops it and waits until it has gone
#   app.sh status short [--debug] [--quiet]  prints RUNNING, STARTING or SHUT_DOWN
# Every call is appended to ../commands.log as "<command> <id>". Exit code 2: start of a running server.
cd "$(dirname "$0")/.." || exit 1
id=$(basename "$PWD")
home=$(cd ../.. && pwd)
command=$1
shift
echo "$command $id" >> ../commands.log
running() {
    [ -f conf/app.pid ] && kill -0 "$(cat conf/app.pid)" 2>/dev/null
}
case "$command" in
    configure)
        while [ $# -gt 0 ] && [ "$1" != "-f" ]; do shift; done
        mkdir -p conf && cp "$2" conf/service-config.properties ;;
    list)
        echo "-Dstandin.$id.option=listed=yes" ;;
    start)
        running && exit 2
        rm -f conf/started
        "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "lib/*:$home/lib/ext/*" com.jetbrains.bundle.stubs.hosted.StandInServer \
            conf/service-config.properties </dev/null >app.log 2>&1 &
        echo $! > conf/app.pid ;;
    stop)
        if running; then
            pid=$(cat conf/app.pid)
            kill "$pid"
            while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
        fi
        rm -f conf/app.pid conf/started ;;
    status)
        if ! running; then
            echo SHUT_DOWN
        elif [ -f conf/started ]; then
            echo "RUNNING: stand-in server, pid $(cat conf/app.pid)"
        else
            echo STARTING
        fi ;;
    *)
        exit 1 ;;
esac
