package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;

import java.util.Iterator;
import java.util.stream.IntStream;

/**
 * Stand-in for WorldEdit (not the real one): a box of blocks, iterated x, then y, then z.
 */
public interface Region extends Iterable<BlockVector3> {

    BlockVector3 getMinimumPoint();

    BlockVector3 getMaximumPoint();

    default long getVolume() {
        BlockVector3 size = getMaximumPoint().subtract(getMinimumPoint());
        return (size.x() + 1L) * (size.y() + 1L) * (size.z() + 1L);
    }

    @Override
    default Iterator<BlockVector3> iterator() {
        BlockVector3 min = getMinimumPoint();
        BlockVector3 max = getMaximumPoint();
        return IntStream.rangeClosed(min.x(), max.x()).boxed()
                .flatMap(x -> IntStream.rangeClosed(min.y(), max.y()).boxed()
                        .flatMap(y -> IntStream.rangeClosed(min.z(), max.z()).mapToObj(z -> BlockVector3.at(x, y, z))))
                .iterator();
    }
}
