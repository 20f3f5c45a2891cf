package com.sk89q.worldedit.extent.clipboard.io;

import java.io.File;

/**
 * Stand-in for WorldEdit (not the real one): finds the format of a clipboard file.
 */
public final class ClipboardFormats {

    private ClipboardFormats() {
    }

    /** The format a file's name ends in, or null. */
    public static ClipboardFormat findByFile(File file) {
        return file.getName().endsWith(".schem") ? BuiltInClipboardFormat.SPONGE_SCHEMATIC : null;
    }
}
