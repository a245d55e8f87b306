package com.g1.cdq.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class DBUtil {
    private DBUtil() {
    }

    /**
     * True when the database holds a table of that name, as given or in the upper or lower case
     * that the database may have stored it in.
     */
    public static boolean tableExists(String tableName, Connection connection) throws SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        String escape = metaData.getSearchStringEscape();
        Set<String> names = new LinkedHashSet<>();
        names.add(tableName);
        names.add(tableName.toUpperCase(Locale.ROOT));
        names.add(tableName.toLowerCase(Locale.ROOT));
        for (String name : names) {
            String pattern = escape == null || escape.isEmpty() ? name
                    : name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
            try (ResultSet tables = metaData.getTables(null, null, pattern, new String[] {"TABLE"})) {
                if (tables.next()) {
                    return true;
                }
            }
        }
        return false;
    }
}
