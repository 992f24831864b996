#!/bin/sh
# Stand-in for the embedded-PostgreSQL library's download, which an outside server serves and this
# machine can't reach: packs this machine's PostgreSQL (Debian's postgresql package) into the archive
# that the library looks for in its store, so it downloads nothing and runs the real server.
# Run it as the user who runs Gradle: the store is ~/.embedpostgresql/ of that user.
set -e
# The server looks for its modules in lib/ beside its bin/, and for the rest in Debian's own paths.
dir=$(ls -d /usr/lib/postgresql/*/ | sort -V | tail -n 1)
tmp=$(mktemp -d)
mkdir "$tmp/pgsql" && cp -a "$dir/bin" "$dir/lib" "$tmp/pgsql/"
mkdir -p "$HOME/.embedpostgresql"
tar -czf "$HOME/.embedpostgresql/postgresql-10.6-1-linux-x64-binaries.tar.gz" -C "$tmp" pgsql
rm -rf "$tmp"
