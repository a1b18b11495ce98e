/*
 * A module's index, the small file the updater fetches first. It is plain text, one "key value"
 * pair a line, blank lines and lines starting with '#' ignored:
 *   module axvdf-common-int
 *   info axvdf-common-int.info
 *   sha256 <sha256 of that info file, lowercase hex>
 * info is the info file's name relative to the update server address. Since the info file lists
 * every module file with its hash, any change of a module file changes the index, and the updater
 * decides through equals whether the module changed.
 */
package com.brarilia.mavapi.update;

import java.text.ParseException;
import java.util.Objects;

public class ModuleIndex {
    public String module;
    public String info;
    public String sha256;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModuleIndex)) {
            return false;
        }
        ModuleIndex other = (ModuleIndex) o;
        return Objects.equals(module, other.module) && Objects.equals(info, other.info)
                && Objects.equals(sha256, other.sha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(module, info, sha256);
    }

    public static class Parse {
        /**
         * @throws ParseException on an unknown or malformed line, or when a key is missing; the
         *                        error offset is the line number
         */
        public static ModuleIndex fromString(String contents) throws ParseException {
            ModuleIndex index = new ModuleIndex();
            String[] lines = contents.split("\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+");
                if (parts.length != 2) {
                    throw new ParseException("Malformed index line: " + line, i);
                }
                switch (parts[0]) {
                    case "module":
                        index.module = parts[1];
                        break;
                    case "info":
                        index.info = parts[1];
                        break;
                    case "sha256":
                        index.sha256 = parts[1];
                        break;
                    default:
                        throw new ParseException("Unknown index key: " + parts[0], i);
                }
            }
            if (index.module == null || index.info == null || index.sha256 == null) {
                throw new ParseException("Incomplete index", lines.length);
            }
            return index;
        }
    }
}
