/*
 * Stand-in for the host platform's DBRoute: the name of the database that a statement runs on. The
 * stand-in has one store, so the route is not kept.
 */
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
