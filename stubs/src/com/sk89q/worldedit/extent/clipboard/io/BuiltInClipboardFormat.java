package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for WorldEdit (not the real one). SPONGE_SCHEMATIC here is a plain text format of the
 * stand-in's own, not the real schematic format: a first line with the region's minimum and
 * maximum corners (six numbers), then one block type name a line, in the region's order.
 */
public enum BuiltInClipboardFormat implements ClipboardFormat {
    SPONGE_SCHEMATIC;

    @Override
    public ClipboardWriter getWriter(OutputStream out) {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard clipboard) {
                BlockVector3 min = clipboard.getRegion().getMinimumPoint();
                BlockVector3 max = clipboard.getRegion().getMaximumPoint();
                writer.println(min.x() + " " + min.y() + " " + min.z() + " " + max.x() + " " + max.y() + " " + max.z());
                clipboard.getRegion().forEach(position -> writer.println(clipboard.getBlock(position)));
            }

            @Override
            public void close() {
                writer.close();
            }
        };
    }

    @Override
    public ClipboardReader getReader(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                try {
                    String[] corners = reader.readLine().trim().split(" ");
                    int[] c = new int[6];
                    for (int i = 0; i < 6; i++) {
                        c[i] = Integer.parseInt(corners[i]);
                    }
                    BlockArrayClipboard clipboard = new BlockArrayClipboard(
                            new CuboidRegion(null, BlockVector3.at(c[0], c[1], c[2]), BlockVector3.at(c[3], c[4], c[5])));
                    for (BlockVector3 position : clipboard.getRegion()) {
                        String type = reader.readLine();
                        if (type == null) {
                            throw new IOException("Schematic ends before its last block");
                        }
                        clipboard.setBlock(position, type);
                    }
                    return clipboard;
                } catch (RuntimeException e) {
                    throw new IOException("Not a schematic: " + e.getMessage(), e);
                }
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }
}
