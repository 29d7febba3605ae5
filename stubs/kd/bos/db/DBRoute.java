// Stand-in for the host platform: the database a statement goes to; here every route is one H2 database.
package kd.bos.db;

public class DBRoute {
    public DBRoute(String routeKey) {
    }
}
