#!/bin/sh
# Builds the stand-in device libraries libcs-jniscale.so and libcs-jniscanner.so (simulated scale
# and scanner behind the JNI bridges JCoreScale and JCoreScanner) into OUTDIR.
# usage: build.sh OUTDIR     (JAVA_HOME defaults to the JDK that runs javac on the PATH)
set -e
OUT=${1:?usage: build.sh OUTDIR}
DIR=$(cd "$(dirname "$0")" && pwd)
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
mkdir -p "$OUT"
for LIB in cs-jniscale cs-jniscanner; do
	gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
		-o "$OUT/lib$LIB.so" "$DIR/$LIB.c" -lpthread
done
