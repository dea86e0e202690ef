package LorraRex;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parsers of the text that procedures and connections are given.
 */
public class ProcedureParser {
  /**
   * The parameters of a procedure of procedures.tsv (one line per parameter: procedure,
   * operationName, name, in or out, required, type, internal name; the operationName is each one's
   * other:operationname): an input is a path parameter
   * unless it has an internal name (a JSON path in the body); an output (type 3) is read at its
   * internal name.
   */
  public static ColumnMeta[] parse(ProcedureRequest request, String procedure) {
    ArrayList<ColumnMeta> parameters = new ArrayList<ColumnMeta>();
    for (String[] line : ProductRegistry.readRows("procedures.tsv")) {
      // The name matches ignoring case; every row needs at least seven columns.
      if (line[0].equalsIgnoreCase(procedure)) {
        // Only the exact "in" is an input; any other value makes an output.
        boolean input = line[3].equals("in");
        // Direction 1 is input and 2 is output.
        parameters.add(new ColumnMeta.Builder().setName(line[2]).setDirection(input ? 1 : 2).setRequired(Boolean.parseBoolean(line[4]))
            .setProperty("other:operationname", line[1])
            .setType(line[5]).setProperty("other:internalname", line[6].isEmpty() ? null : line[6])
            .setProperty("other:pathparam", input && line[6].isEmpty() ? "true" : null).build());
      }
    }
    return parameters.toArray(new ColumnMeta[0]);
  }

  /** The parameters a request is made with: the input of the procedure. */
  public static ResultRow parseRequestType(ProcedureRequest request) throws ProcessingException {
    return request.getInput();
  }

  /** A name in brackets, as SQL writes it. */
  public static String quoteName(String name) {
    return "[" + name + "]";
  }

  /**
   * The column = value terms of a WHERE condition's AND chain, by column; a column of a
   * column IN (...) term has no value.
   */
  public static LinkedHashMap<String, String> equalities(SqlExpression where) {
    LinkedHashMap<String, String> terms = new LinkedHashMap<String, String>();
    // Only AND is followed; an OR or any other condition gives no terms.
    if (where instanceof BinaryCondition && ((BinaryCondition) where).getOperator() == LogicalOperator.And) {
      terms.putAll(equalities(((BinaryCondition) where).getLeft()));
      terms.putAll(equalities(((BinaryCondition) where).getRight()));
    } else if (where instanceof Comparison && ((Comparison) where).getLeft() instanceof ParameterValue
        && (((Comparison) where).getOperator() == ComparisonOperator.EQUAL || ((Comparison) where).getOperator() == ComparisonOperator.IN)) {
      SqlExpression value = ((Comparison) where).getRight();
      CellValue v = value instanceof ParameterName ? ((ParameterName) value).getValue() : null;
      // A repeated column keeps its first place in the order but takes the later value; a right
      // side that is not a ParameterName gives null.
      terms.put(((ParameterValue) ((Comparison) where).getLeft()).getColumnName(), v == null || v.isNull() ? null : v.asString(null));
    }
    return terms;
  }

  /** The value that the WHERE condition's AND chain gives the column with =, or null. */
  public static String findValue(SqlExpression where, String column) {
    for (Map.Entry<String, String> e : equalities(where).entrySet()) {
      // The column matches ignoring case, and an IN term's null value is skipped.
      if (e.getKey().equalsIgnoreCase(column) && e.getValue() != null) {
        return e.getValue();
      }
    }
    return null;
  }

  /** Whether a listing is asked for in detail (input Detailed), with the views read from the service. */
  public static boolean isDetailed(ProcedureRequest request) throws ProcessingException {
    return StringUtil.toBoolean(request.getParameter("Detailed"), false);
  }

  /**
   * Parses a connection string {@code name=value;name2=value2}. A value may be quoted with ' or "
   * and then hold ; and =; the quote character doubled stands for itself. A name without a value
   * gets the empty text.
   */
  public static Hashtable<String, String> parse(String connectionString) throws ProcessingException {
    Hashtable<String, String> result = new Hashtable<String, String>();
    int i = 0;
    int n = connectionString.length();
    while (i < n) {
      int end = i;
      // A name ends at = or ;, so "a;b=1" gives a the empty text.
      while (end < n && connectionString.charAt(end) != '=' && connectionString.charAt(end) != ';') {
        end++;
      }
      String name = connectionString.substring(i, end).trim();
      StringBuilder value = new StringBuilder();
      i = end;
      if (i < n && connectionString.charAt(i) == '=') {
        i++;
        // Spaces are skipped only before the value; an unquoted value keeps its trailing spaces.
        while (i < n && connectionString.charAt(i) == ' ') {
          i++;
        }
        char quote = i < n ? connectionString.charAt(i) : 0;
        if (quote == '\'' || quote == '"') {
          i++;
          while (true) {
            if (i >= n) {
              throw ErrorFactory.create(327683, "The value of {0} has no closing quote.", new Object[]{name});
            }
            char c = connectionString.charAt(i++);
            if (c == quote) {
              // A doubled quote stays one character: 'it''s' gives it's.
              if (i < n && connectionString.charAt(i) == quote) {
                i++;
              } else {
                break;
              }
            }
            value.append(c);
          }
          // Text between the closing quote and the next ; is dropped.
          while (i < n && connectionString.charAt(i) != ';') {
            i++;
          }
        } else {
          while (i < n && connectionString.charAt(i) != ';') {
            value.append(connectionString.charAt(i++));
          }
        }
      }
      // Steps over the ; or past the end.
      i++;
      // An empty name is dropped; a repeated name keeps its last value.
      if (!name.isEmpty()) {
        result.put(name, value.toString());
      }
    }
    return result;
  }
}
