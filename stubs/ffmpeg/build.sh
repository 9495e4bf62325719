#!/usr/bin/env bash
# Builds the codec library stand-in (ffmpeg_stub.c) as OUT (default libffmpeg.so here) with gcc
# over Debian's FFmpeg libraries (libavformat-dev, libavcodec-dev, libswscale-dev, libavutil-dev).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/libffmpeg.so}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$(dirname "$out")"
gcc -shared -fPIC -O2 -Wall -o "$out" "$here/ffmpeg_stub.c" \
    -I"$java_home/include" -I"$java_home/include/linux" \
    -lavformat -lavcodec -lswscale -lavutil -lm
