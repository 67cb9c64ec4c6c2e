/*
 * Stand-in for the platform's kd.bos.db.DBRoute, written from its callers: the name of a database.
 * The stand-in has one database, so every route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    public static final DBRoute base = new DBRoute("base");

    public static final DBRoute basedata = new DBRoute("basedata");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
