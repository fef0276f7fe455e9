#!/bin/sh
# Start script of the installation, running the stand-in for the JetBrains launcher (com.jetbrains.launcher.LauncherMain):
#   bundle.sh configure --name=value ...             configure the bundle
#   bundle.sh configure --launcher --logs-dir=DIR    record the launcher's own settings
#   bundle.sh run [--no-browser] [--debug]           run the bundle until it stops, SIGTERM or Ctrl-C
# The installation home is the parent of this script's folder; java is taken from JAVA_HOME, else from PATH.
home=$(cd "$(dirname "$0")/.." && pwd -P) || exit 1
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -cp "$home/lib/*" \
    -Dlauncher.home="$home" -Dlauncher.script="$(basename "$0")" com.jetbrains.launcher.LauncherMain "$@"
