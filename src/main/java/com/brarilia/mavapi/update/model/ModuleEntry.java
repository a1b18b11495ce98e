/*
 * The parsed info file of a module: its files keyed by name, in the order the file lists them.
 */
package com.brarilia.mavapi.update.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleEntry {
    public Map<String, FileEntry> files = new LinkedHashMap<>();
}
