package cachetarget;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the JDBC drivers of the cache targets that cannot be had here: Databricks, Google
 * BigQuery, Sybase, CDS, Dynamics 365 and Salesforce. A URL {@code jdbc:<target>:<name>[;k=v...]}
 * opens the in-memory H2 database {@code <name>}; statements run there, and metadata is H2's with
 * the target's product name. Only what H2 lacks is rewritten: {@code SELECT * FROM
 * NativeQuery('<sql>')} runs {@code <sql>}, {@code CREATE TABLE a LIKE b} runs as {@code CREATE
 * TABLE a AS SELECT * FROM b WITH NO DATA}, the column types {@code DATETIME} and
 * {@code TIMESTAMP_NTZ} of a CREATE or ALTER TABLE are H2's {@code TIMESTAMP}, and
 * {@code SELECT VERSION()} answers the URL's
 * {@code version}. The driver registers itself when it is loaded (CacheDriver names it) and keeps
 * the statements it was given, as they came.
 */
public class CacheTargetDriver implements Driver {
  private static final Pattern URL = Pattern.compile("jdbc:(databricks|googlebigquery|sybase|cds|dynamics365|salesforce):([^;]*)(.*)", Pattern.CASE_INSENSITIVE);
  private static final Map<String, String> PRODUCTS = Map.of("databricks", "Databricks", "googlebigquery", "GoogleBigQuery", "sybase", "Sybase",
      "cds", "CDS", "dynamics365", "Dynamics365", "salesforce", "Salesforce");
  /** The statements received, as they were sent. */
  public static final List<String> statements = Collections.synchronizedList(new ArrayList<>());

  static {
    try {
      DriverManager.registerDriver(new CacheTargetDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && URL.matcher(url).matches();
  }

  public Connection connect(String url, Properties info) throws SQLException {
    Matcher m = URL.matcher(url == null ? "" : url);
    if (!m.matches()) {
      return null;
    }
    Map<String, String> settings = new HashMap<>();
    for (String pair : m.group(3).split(";")) {
      if (pair.contains("=")) {
        settings.put(pair.substring(0, pair.indexOf('=')).trim().toLowerCase(), pair.substring(pair.indexOf('=') + 1).trim());
      }
    }
    Connection h2 = DriverManager.getConnection("jdbc:h2:mem:" + (m.group(2).isEmpty() ? "target" : m.group(2)) + ";DB_CLOSE_DELAY=-1");
    String product = PRODUCTS.get(m.group(1).toLowerCase());
    Connection[] self = new Connection[1];
    self[0] = proxy(Connection.class, h2, (target, method, args) -> {
      if (method.getName().equals("getMetaData")) {
        DatabaseMetaData metadata = h2.getMetaData();
        return proxy(DatabaseMetaData.class, metadata, (t, md, a) -> md.getName().equals("getDatabaseProductName") ? product
            : md.getName().equals("getConnection") ? self[0] : md.invoke(t, a));
      }
      if (method.getName().startsWith("prepare") && args != null && args[0] instanceof String) {
        args[0] = rewrite((String) args[0], settings);
      }
      Object result = method.invoke(target, args);
      return result instanceof Statement && method.getName().equals("createStatement") ? proxy(Statement.class, result, (t, sm, a) -> {
        if (a != null && a.length > 0 && a[0] instanceof String) {
          a[0] = rewrite((String) a[0], settings);
        }
        return sm.invoke(t, a);
      }) : result;
    });
    return self[0];
  }

  /** What H2 lacks, in H2's own SQL. */
  static String rewrite(String sql, Map<String, String> settings) {
    statements.add(sql);
    Matcher nativeQuery = Pattern.compile("(?is)\\s*SELECT \\* FROM NativeQuery\\('(.*)'\\)\\s*").matcher(sql);
    if (nativeQuery.matches()) {
      sql = nativeQuery.group(1).replace("''", "'");
    }
    sql = sql.replaceAll("(?is)^\\s*CREATE TABLE (\\S+) LIKE (\\S+)\\s*$", "CREATE TABLE $1 AS SELECT * FROM $2 WITH NO DATA");
    if (sql.matches("(?is)\\s*(CREATE|ALTER) TABLE .*")) {
      sql = sql.replaceAll("(?i)(?<=[\\s(])(DATETIME|TIMESTAMP_NTZ)(?=[\\s,()]|$)", "TIMESTAMP");
    }
    if (settings.containsKey("version")) {
      sql = sql.replaceAll("(?i)SELECT\\s+VERSION\\(\\)", Matcher.quoteReplacement("SELECT '" + settings.get("version").replace("'", "''") + "'"));
    }
    return sql;
  }

  interface Call {
    Object call(Object target, Method method, Object[] args) throws Throwable;
  }

  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> type, Object target, Call call) {
    InvocationHandler handler = (p, method, args) -> {
      try {
        return call.call(target, method, args);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
    };
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 1;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() {
    return Logger.getGlobal();
  }
}
