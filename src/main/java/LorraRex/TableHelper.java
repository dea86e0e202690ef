package LorraRex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The steps of a transfer on the cache database. In safe mode a data step (ddl false) is one
 * transaction: committed at its end, rolled back when it fails; setAutoCommit then puts back the
 * state the step began in.
 */
public class TableHelper {
  public static void startStep(SqlDialect db, boolean ddl, boolean safeMode, DebugLog logger) throws SQLException {
    if (safeMode && !ddl) {
      db.connection.setAutoCommit(false);
    }
  }

  public static void endStep(SqlDialect db, boolean ddl, boolean safeMode, DebugLog logger) throws SQLException {
    if (safeMode && !ddl) {
      db.connection.commit();
    }
  }

  public static void failStep(SqlDialect db, boolean ddl, boolean safeMode, DebugLog logger, Exception e) throws SQLException {
    if (logger != null) {
      logger.log(2, Messages.INSTANCE.getMessage("[Transfer]"), "The step failed: {0}", StringUtil.describe(e));
    }
    if (safeMode && !ddl) {
      db.connection.rollback();
    }
  }

  public static void setAutoCommit(SqlDialect db, boolean autoCommit) throws SQLException {
    db.connection.setAutoCommit(autoCommit);
  }

  /** The source's columns as a table of the database takes them. */
  public static ColumnMeta[] readColumns(ColumnMeta[] columns, SqlDialect db) {
    return columns.clone();
  }

  /** The columns the indexes choose; -1 chooses none. */
  public static ColumnMeta[] selectColumns(ColumnMeta[] columns, Integer[] indexes) {
    ArrayList<ColumnMeta> chosen = new ArrayList<ColumnMeta>();
    for (Integer index : indexes) {
      if (index != -1) {
        chosen.add(columns[index]);
      }
    }
    return chosen.toArray(new ColumnMeta[0]);
  }

  public static boolean tableExists(SqlDialect db, TableName table) throws SQLException {
    try (ResultSet tables = db.connection.getMetaData().getTables(table.getCatalog(), table.getSchema(), table.getName(), null)) {
      while (tables.next()) {
        if (tables.getString("TABLE_NAME").equals(table.getName())) {
          return true;
        }
      }
      return false;
    }
  }

  public static void dropTable(SqlDialect db, TableName table) throws Exception {
    db.execute("DROP TABLE " + db.getQualifiedName(table));
  }

  /**
   * Creates the table: each column of the database's first type of its JDBC type, sized, with the
   * default clause; the key columns not null, in the key constraint.
   */
  public static void createTable(SqlDialect db, TableName table, ColumnMeta[] columns, String defaultClause, Object reserved, TransferConfig config) throws Exception {
    CreateTableStatement create = new CreateTableStatement(db.sqlContext);
    create.setTable(table);
    for (ColumnMeta column : columns) {
      ColumnDataType definition = db.definitionOf(table, column);
      definition.defaultValue = defaultClause;
      create.getDefinitions().add(definition);
    }
    create.constraint = db.buildPrimaryKeyClause(create.getDefinitions());
    db.execute(db.translate(create));
  }

  /** The index of the column of that name, or -1. */
  public static int findColumn(ColumnMeta[] columns, String name, boolean ignoreCase) {
    for (int i = 0; i < columns.length; i++) {
      if (ignoreCase ? columns[i].getName().equalsIgnoreCase(name) : columns[i].getName().equals(name)) {
        return i;
      }
    }
    return -1;
  }
}
