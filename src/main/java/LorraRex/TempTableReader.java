package LorraRex;

import java.util.List;

/**
 * Reads the child rows a value names: a temporary table of the session (a name ending in #TEMP),
 * whose rows are used up, or a JSON array of objects.
 */
public class TempTableReader {
  public static ResultRow[] readRows(Session store, String value, String name, String path, boolean flag1, boolean flag2) throws ProcessingException {
    if (StringUtil.endsWith(value, "#TEMP", true)) {
      List<ResultRow> rows = store == null ? null : store.removeTempTable(value);
      if (rows == null) {
        throw ErrorFactory.create(new ErrorDetail(ErrorType.SQL, 393220, "The temporary table " + value + " for " + name + " does not exist."));
      }
      return rows.toArray(new ResultRow[0]);
    }
    JsonReader reader = new JsonReader();
    reader.load(value);
    return reader.readRows("/json");
  }
}
