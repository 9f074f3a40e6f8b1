// Stand-in for the location SDK's log query (not served by any registry): create() selects the
// whole log.
package com.dorbefen.locationmanager.data;

public class SQLQuery {
    public static SQLQuery create() {
        return new SQLQuery();
    }
}
