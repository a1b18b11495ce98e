#!/bin/sh
# Builds the stand-in antivirus engine (mavapi_engine.c, apk_tools.c) into <outdir>/libmavapi.so
# for the machine it runs on (x86_64 or aarch64), with gcc and the JDK's JNI headers.
# Usage: stubs/engine/build.sh <outdir> [java_home]   (java_home defaults to $JAVA_HOME or the JDK of javac)
set -e
OUT=${1:?usage: build.sh <outdir> [java_home]}
JDK=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
SRC=$(dirname "$0")
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/libmavapi.so" "$SRC/mavapi_engine.c" "$SRC/apk_tools.c"
