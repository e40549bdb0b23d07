// Stand-in for the host platform's DB (not its code). The platform's database is not rebuilt: each
// batch is kept as {route, sql, parameter rows} where callers can read it.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DB {

    private static final List<Object[]> BATCHES = new ArrayList<>();

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        BATCHES.add(new Object[] {route, sql, params});
        int[] counts = new int[params.size()];
        // Every parameter row reports 1, where the database would report its real count.
        Arrays.fill(counts, 1);
        return counts;
    }

    public static List<Object[]> getBatches() {
        return BATCHES;
    }
}
