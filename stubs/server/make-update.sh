#!/bin/sh
# Regenerates the update indexes (<module>.idx) and info files (<module>.info) that the stand-in
# server serves under /update/ from stubs/server/data/update, after a module file there changed:
# each info file keeps the names it lists ("file <name> ..." lines) and gets their fresh sizes and
# sha256s plus its closing checksum line, and each index gets the new info file's sha256.
# Formats: see ModuleIndex.java and UpdateInfoParser.java (com.brarilia.mavapi.update).
# Usage: stubs/server/make-update.sh [update folder]   (default: stubs/server/data/update)
set -e
cd "${1:-$(dirname "$0")/data/update}"
for info in *.info; do
    module=${info%.info}
    names=$(awk '$1 == "file" { print $2 }' "$info")
    {
        echo "# Files of module $module: file <name> <size> <sha256>; the last line is the sha256 of the lines above it."
        for name in $names; do
            echo "file $name $(wc -c < "$name" | tr -d ' ') $(sha256sum < "$name" | cut -d' ' -f1)"
        done
    } > "$info.new"
    echo "sha256 $(sha256sum < "$info.new" | cut -d' ' -f1)" >> "$info.new"
    mv "$info.new" "$info"
    printf 'module %s\ninfo %s\nsha256 %s\n' "$module" "$info" "$(sha256sum < "$info" | cut -d' ' -f1)" > "$module.idx"
done
