/*
 * translate maps each element into a new ArrayList in the collection's iteration order. count
 * scans the whole string, so count("a b c", ' ') gives 2 and an empty string gives 0.
 */
package yuan.plugins.ServerTp.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;

/**
 * 工具类
 */
public final class Tool {

    public static <T, R> ArrayList<R> translate(Collection<T> list, Function<T, R> function) {
        ArrayList<R> result = new ArrayList<>(list.size());
        for (T t : list) {
            result.add(function.apply(t));
        }
        return result;
    }

    public static int count(String str, char c) {
        int count = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == c) count++;
        }
        return count;
    }

    private Tool() {}
}
