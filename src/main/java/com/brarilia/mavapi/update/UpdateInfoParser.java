/*
 * Reads a module's info file, plain text with one file a line and a closing checksum line:
 *   # comment lines and blank lines are ignored
 *   file <name> <size in bytes> <sha256>
 *   sha256 <sha256 of all the text before this last line>
 * Hashes are lowercase hex. The checksum is verified before the lines are parsed.
 */
package com.brarilia.mavapi.update;

import com.brarilia.mavapi.update.model.FileEntry;
import com.brarilia.mavapi.update.model.ModuleEntry;
import com.brarilia.mavapi.utils.Hashes;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;

import okio.BufferedSource;
import okio.Okio;

public class UpdateInfoParser {

    /**
     * @return the listed files, or null when the file does not exist (nothing installed yet)
     * @throws FailedValidationException when the text does not match its checksum line
     * @throws ParseException            when the checksum line is missing or a line is malformed
     */
    public static ModuleEntry verifyAndParseFile(File file) throws IOException, ParseException, FailedValidationException {
        if (!file.exists()) {
            return null;
        }
        String contents;
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            contents = source.readUtf8();
        }

        // The checksum line is the last line; everything before it, newlines included, is hashed.
        String withoutLastNewline = contents.endsWith("\n") ? contents.substring(0, contents.length() - 1) : contents;
        int checksumStart = withoutLastNewline.lastIndexOf('\n') + 1;
        String[] checksum = withoutLastNewline.substring(checksumStart).trim().split("\\s+");
        if (checksum.length != 2 || !checksum[0].equals("sha256")) {
            throw new ParseException("Missing checksum line in " + file.getName(), checksumStart);
        }
        String body = contents.substring(0, checksumStart);
        if (!Hashes.sha256(body).equals(checksum[1])) {
            throw new FailedValidationException(file.getName() + " does not match its checksum");
        }

        ModuleEntry entry = new ModuleEntry();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts.length != 4 || !parts[0].equals("file")) {
                throw new ParseException("Malformed line in " + file.getName() + ": " + line, i);
            }
            try {
                entry.files.put(parts[1], new FileEntry(parts[1], Long.parseLong(parts[2]), parts[3]));
            } catch (NumberFormatException e) {
                throw new ParseException("Bad size in " + file.getName() + ": " + line, i);
            }
        }
        return entry;
    }
}
