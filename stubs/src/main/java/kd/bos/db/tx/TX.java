/*
 * Stand-in for the platform's kd.bos.db.tx.TX, written from its callers.
 */
package kd.bos.db.tx;

import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private TX() {
    }

    /**
     * @return a transaction that commits on close
     */
    public static TXHandle required() throws SQLException {
        return new TXHandle(DB.getConnection());
    }
}
