/*
 * Finds a spot where a player can stand near a target location. getSafeLocation first scans the
 * target's own column: it searches downward when the target block is passable and upward when it
 * is solid. If the column gives nothing, it tries a precomputed list of offsets around the block.
 * checkCanStand decides whether a block can be stood on, and it also rejects materials in a shared
 * set that init refills from ban-blocks.yml, so init should run before searches rely on that set.
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.YamlConfiguration;

import yuan.plugins.ServerTp.share.ShareData;

public class BlockUtil {

    // 不安全方块, 玩家不能站在该方块上
    private static final Set<Material> UNSAFE = EnumSet.noneOf(Material.class);
    
    /*
     * 附近方块检测
     */
    private static final XYZ[] SEARCH_BLOCKS;
    /**
     * Number of expansion rounds; the final offsets span -5 to 5 on every axis.
     */
    private static final int SEARCH_BLOCKS_THRESHOLD = 5;
    
    // 实现附近方块的偏移列表
    static {
        XYZ[] dirs = new XYZ[]{ // 方向数组
                new XYZ(-1, 0, 0), new XYZ( 1, 0, 0), new XYZ(0, 0,  1), new XYZ(0, 0,-1), // 轴上方向
                new XYZ(-1, 0, 1), new XYZ(1, 0, 1), new XYZ(1, 0, -1), new XYZ(-1, 0, -1), // 对角线方向
                new XYZ(-1, -1, 0), new XYZ(1, -1, 0), // 下轴
                new XYZ(0, -1, 1), new XYZ(0, -1, -1),
                new XYZ(-1, -1, 1), new XYZ(1, -1, 1),
                new XYZ(1, -1, -1), new XYZ(-1, -1, -1), // 下对角线
                new XYZ(0, -1, 0),
                new XYZ(-1, 1, 0), new XYZ(1, 1, 0), new XYZ(0, 1,  1), new XYZ(0, 1, -1), // 上轴
                new XYZ(-1, 1, 1), new XYZ(1, 1, 1),
                new XYZ(1, 1, -1), new XYZ(-1, 1, -1), // 上对角线
                new XYZ(0, 1, 0),
        };
        // Each round adds every neighbour of the points in one set to the other set. Both sets
        // keep their earlier points and their insertion order, so offsets first reached in earlier
        // rounds come first in the final array.
        Set<XYZ> setA = new LinkedHashSet<>(), setB = new LinkedHashSet<>(); // 集合
        boolean setSwitch = false; // 集合切换
        setA.add(new XYZ(0, 0, 0)); // 向A中添加原点
        for (int deep = 0; deep < SEARCH_BLOCKS_THRESHOLD; deep++) {
            setSwitch = !setSwitch;
            Set<XYZ> now = setSwitch ? setA : setB;
            Set<XYZ> other = setSwitch ? setB : setA;
            for (XYZ pos : now) {
                for (XYZ dir : dirs) {
                    other.add(dir.add(pos));
                }
            }
        } // 至此, 某一集合中会包括所有 x,y,z [-n, n] 范围的点, 且没有重复和空位
        // With five rounds, the last round (deep 4) has setSwitch true and wrote into setB. setB
        // holds what the odd rounds reached: distance 1 after round 0, up to 3 after round 2 and
        // up to 5 after round 4, which is the whole 11x11x11 cube of 1331 points.
        Set<XYZ> now = setSwitch ? setB : setA;
        // searchNear therefore never returns a spot in the target's own column; 1331 - 11 = 1320
        // offsets remain.
        now.removeIf(p -> p.x == 0 && p.z == 0); // 本身不可以作为安全点
        SEARCH_BLOCKS = now.toArray(new XYZ[0]);
    }

    // 基于以方块为单位的X, Z坐标中心化
    public static void centerLoc(Location loc) {
        // getBlockX floors, so an X of -2.7 gives block -3 and becomes -2.5.
        loc.setX(loc.getBlockX() + 0.5);
        loc.setZ(loc.getBlockZ() + 0.5);
    }

    /**
     * A block counts as footing only if it is not air, not passable, not liquid, and its material
     * is not in UNSAFE.
     */
    public static boolean checkCanStand(Block b) {
        Material type = b.getType();
        if (UNSAFE.contains(type)) return false; // 危险方块
        return !type.isAir() && !b.isPassable() && !b.isLiquid();
    }

    /**
     * Changes the given location in place and returns it: only Y changes when a column search
     * succeeds, and X, Y and Z change when the nearby search succeeds. Nothing changes when all
     * searches fail, and X and Z are not centred here.
     */
    public static Location getSafeLocation(Location loc) {
        Block b = loc.getBlock(); // 目标方块
        if (Main.isDEBUG()) ShareData.getLogger().info("[D] 安全位置: 方块位置: " + b);
        if (b.isPassable()) { // 向下搜索Air
            int y = searchDown(b);
            if (Main.isDEBUG()) ShareData.getLogger().info("[D] 安全位置: 向下搜索: " + y);
            // Both column searches return -1 when the column gives no spot.
            if (y > 0) {
                loc.setY(y);
                return loc;
            }
        } else { // 向上搜索安全墙
            int y = searchUp(b);
            if (Main.isDEBUG()) ShareData.getLogger().info("[D] 安全位置: 向上搜索: " + y);
            if (y > 0) {
                loc.setY(y);
                return loc;
            }
        } // 向附近安全位置搜索
        Location near = searchNear(b);
        if (Main.isDEBUG()) ShareData.getLogger().info("[D] 安全位置: 附近搜索: " + near);
        if (near != null) {
            loc.setX(near.getX());
            loc.setY(near.getY());
            loc.setZ(near.getZ());
        }
        return loc;
    }

    /**
     * Clears and refills UNSAFE from the unsafe list. Names that matchMaterial does not recognise
     * become null and are dropped, and a missing or non-list key leaves the set empty.
     */
    public static synchronized void init() {
        YamlConfiguration conf = Main.getMain().loadFile("ban-blocks.yml");
        UNSAFE.clear();

        if (conf.isList("unsafe")) {
            List<String> unsafeList = conf.getStringList("unsafe");
            ArrayList<Material> unsafeMaterial = Tool.translate(unsafeList, Material::matchMaterial);
            unsafeMaterial.removeIf(m -> m == null);
            UNSAFE.addAll(unsafeMaterial);
        }
        if (Main.isDEBUG()) Main.getMain().getLogger().info("unsafe: " + UNSAFE);
    }

    private static int searchDown(Block b) {
        Chunk chunk = b.getChunk();
        // & 15 gives the chunk-local coordinate, also for negative world coordinates, e.g. -1 & 15
        // = 15.
        int x = b.getX() & 15;
        int z = b.getZ() & 15;
        int y = b.getY();
        Block last = b;
        // Walks down while the block just checked is passable and returns the height i whose block
        // below (i - 1) can be stood on, so the feet go at i. The lowest footing checked is at y
        // 0, so results are at least 1.
        for (int i = y; i > 0 && last.isPassable(); i--) {
            last = chunk.getBlock(x, i - 1, z);
            if (checkCanStand(last)) return i;
        }
        return -1;
    }

    private static Location searchNear(Block b) {
        World world = b.getWorld();

        XYZ me = new XYZ(b.getX(), b.getY(), b.getZ());
        for (XYZ offset : SEARCH_BLOCKS) {
            int x = offset.x + me.x;
            // Offset y 0 puts the feet one above b's level, with b's level as the footing below
            // them.
            int y = offset.y + me.y + 1; // 脚部有外方块
            int z = offset.z + me.z;
            if (world.getBlockAt(x, y, z).isPassable() // 脚部无实体阻挡
                    && checkCanStand(world.getBlockAt(x, y-1, z))) // 脚下需要有方块
                return new Location(world, x, y, z);
        }
        return null;
    }

    private static int searchUp(Block b) {
        Chunk chunk = b.getChunk();
        int x = b.getX() & 15;
        int z = b.getZ() & 15;
        int y = b.getY();
        Block last = b;
        // Starts from b itself: if b is not valid footing, the loop never runs and -1 sends the
        // caller to searchNear. Otherwise it climbs while each block below is footing, returns the
        // first passable height, and stops below 256.
        for (int i = y + 1; i < 256 && checkCanStand(last); i++) {
            last = chunk.getBlock(x, i, z);
            if (last.isPassable()) return i;
        }
        return -1;
    }


    private BlockUtil() {}

    /**
     * Value type whose equals and hashCode compare all three coordinates, which lets the
     * LinkedHashSets in the static block drop repeated points.
     */
    private static final class XYZ {
        final int x, y, z;

        XYZ add(XYZ o) {
            return new XYZ(x + o.x, y + o.y, z + o.z);
        }

        @Override
        public String toString() {
            return String.format("[%s, %s, %s]", x, y, z);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof BlockUtil.XYZ)) return false;
            final BlockUtil.XYZ other = (BlockUtil.XYZ) o;
            if (this.x != other.x) return false;
            if (this.y != other.y) return false;
            if (this.z != other.z) return false;
            return true;
        }

        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result *PRIME + this.x;
            result = result *PRIME + this.y;
            result = result *PRIME + this.z;
            return result;
        }

        public XYZ(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
