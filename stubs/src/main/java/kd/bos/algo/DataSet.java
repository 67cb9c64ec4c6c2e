/*
 * Stand-in for the platform's kd.bos.algo.DataSet, written from its callers: the rows a query read,
 * held in memory.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    /**
     * The rows are already read: closing lets them go.
     */
    @Override
    public void close() {
        rows.clear();
    }
}
