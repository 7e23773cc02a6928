/*
 * Stand-in for the host platform's DBRoute: the name of the database that a statement runs on. The
 * stand-in has one store, so the route is only kept.
 */
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
