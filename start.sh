#!/usr/bin/env bash
# Starts the game: builds it, serves the catalogue server's stand-in (stubs/online) on
# 127.0.0.1:8765 and opens the MicroEmulator window running sudoku.SudokuME with the JAD's
# attributes. Needs a display.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/online >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --propertiesjad SudokuME.jad sudoku.SudokuME
