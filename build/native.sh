#!/bin/bash
# Builds the native stand-in libmecl (stubs/native/mecl.c) with the machine's gcc, for the machine's
# own architecture, into <build dir>/native; surefire puts that folder on java.library.path.
set -euo pipefail
t=${1:-target} jdk=${2:?JDK home}
mkdir -p "$t/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$t/native/libmecl.so" stubs/native/mecl.c
