// Stand-in of the Bukkit API: a 16 by 16 column of blocks, addressed by chunk-local x and z.
package org.bukkit;

import org.bukkit.block.Block;

public interface Chunk {
	Block getBlock(int x, int y, int z);
}
