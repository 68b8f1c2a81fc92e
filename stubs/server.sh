#!/bin/sh
# Starts the app's server stand-in (stubs/java/help/miaomiao/stub/StandInServer.java) after the
# build; the arguments are its settings, e.g. --port 8080 --dir target/server.
cd "$(dirname "$0")/.."
exec java -cp "target/classes:$(cat target/jars.txt)" help.miaomiao.stub.StandInServer "$@"
