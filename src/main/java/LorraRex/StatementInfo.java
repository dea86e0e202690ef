/*
 * Parses one SQL statement: parse looks at the first token without reading it and chooses how to
 * build the statement. SELECT, UPDATE, INSERT and UPSERT are built by their own parsers. DELETE,
 * GETDELETED and procedure calls become plain statements filled in here. Every kind then passes
 * through parseTrailingClauses.
 */
package LorraRex;

/**
 * A parsed statement. parse reads one statement of any kind: SELECT, INSERT, UPSERT, UPDATE,
 * DELETE, GETDELETED (the deleted rows of a table, FROM and WHERE as DELETE's), and EXEC, EXECUTE or CALL of a procedure with named ({@code @name = value}) or
 * positional arguments.
 */
public class StatementInfo {
  private final SqlStatement statement;

  public StatementInfo(SqlStatement statement) {
    this.statement = statement;
  }

  public SqlStatement getStatement() {
    return statement;
  }

  public static StatementInfo parse(String sql) throws Exception {
    ResultCursor cursor = new ResultCursor(sql);
    // Only peeked, so the SELECT check and the statement constructors still see the keyword.
    DataType first = cursor.peek();
    SqlStatement statement;
    if (SqlParser.isSelectAhead(cursor)) {
      statement = SqlParser.parseQuery(cursor, null);
    } else if (first.matches("UPDATE")) {
      statement = new UpdateStatement(cursor, null);
    } else if (first.matches("INSERT")) {
      statement = new InsertCommand(cursor, null);
    } else if (first.matches("UPSERT")) {
      statement = new UpsertOperation(cursor, null);
    } else if (first.matches("DELETE") || first.matches("GETDELETED")) {
      cursor.read();
      // FROM is optional, so DELETE t WHERE ... is accepted as well.
      cursor.readIf("FROM");
      // first still holds the keyword token, and it chooses between DELETE and GETDELETED.
      statement = new SqlStatement(null, first.matches("DELETE") ? OperationType.DELETE : OperationType.GETDELETED);
      statement.setTable(SqlParser.parseTableName(cursor, null));
      statement.setWhereClause(SqlParser.parseWhereClause(cursor, statement));
    } else if (first.matches("EXEC") || first.matches("EXECUTE") || first.matches("CALL")) {
      cursor.read();
      statement = new SqlStatement(null, OperationType.EXECUTE);
      statement.setTable(SqlParser.parseTableName(cursor, null));
      parseArguments(cursor, statement);
    } else {
      throw cursor.syntaxError("Incorrect syntax.");
    }
    SqlParser.parseTrailingClauses(statement, cursor);
    return new StatementInfo(statement);
  }

  private static void parseArguments(ResultCursor cursor, SqlStatement statement) throws Exception {
    // The arguments may be wrapped in parentheses, as with CALL p(1), or written bare, as with
    // EXEC p 1.
    boolean paren = cursor.peek().matches("(");
    if (paren) {
      cursor.read();
    }
    DataType next = cursor.peek();
    // The list is empty when a ")" comes right away, or, without parentheses, at the end of input
    // or at ";".
    boolean empty = paren ? next.matches(")") : !cursor.hasMore() || next.matches(";");
    while (!empty) {
      DataType[] ahead = cursor.peek(2);
      String name = null;
      // An argument is named when a token starting with @ is followed by "=". Both tokens are
      // read, so @id = 5 stores the name id.
      if (ahead[0].kind == DataType.PARAMETER && ahead[0].text.startsWith("@") && ahead.length > 1 && ahead[1].matches("=")) {
        name = ahead[0].text.substring(1);
        cursor.read();
        cursor.read();
      }
      // Arguments are stored as the statement's columns, with a null name for positional ones.
      statement.getColumns().add(new ParameterValue(name, SqlParser.parseExpression(cursor, statement)));
      if (!cursor.peek().matches(",")) {
        break;
      }
      cursor.read();
    }
    if (paren) {
      cursor.expect(")");
    }
  }
}
