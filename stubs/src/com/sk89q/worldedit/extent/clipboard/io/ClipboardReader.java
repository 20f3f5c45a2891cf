package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

import java.io.Closeable;
import java.io.IOException;

/**
 * Stand-in for WorldEdit (not the real one): reads a clipboard from a stream.
 */
public interface ClipboardReader extends Closeable {

    Clipboard read() throws IOException;
}
