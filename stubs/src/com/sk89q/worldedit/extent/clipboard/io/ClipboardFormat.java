package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for WorldEdit (not the real one): a file format for clipboards.
 */
public interface ClipboardFormat {

    ClipboardWriter getWriter(OutputStream out) throws IOException;

    ClipboardReader getReader(InputStream in) throws IOException;
}
