package LorraRex;

import org.junit.jupiter.api.Test;

import java.math.BigDecimal;
import java.sql.SQLSyntaxErrorException;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

class SqlLayerTest {
  static SqlStatement parse(String sql) throws Exception {
    return StatementInfo.parse(sql).getStatement();
  }

  static String write(SqlStatement s) throws Exception {
    SqlWriter w = SqlWriter.create();
    w.write(s);
    return w.getText();
  }

  static String roundTrip(String sql) throws Exception {
    return write(parse(sql));
  }

  @Test
  void updateParsesToTheTreeItsClassReads() throws Exception {
    UpdateStatement u = (UpdateStatement) parse("UPDATE [Org].[Project].[WorkItems] SET Title = 'it''s', [Priority] = 2 WHERE Id = 5");
    assertEquals("Org", u.getTable().getCatalog());
    assertEquals("Project", u.getTable().getSchema());
    assertEquals("WorkItems", u.getName());
    assertEquals(OperationType.UPDATE, u.getOperation());
    ParameterValue title = (ParameterValue) u.getColumns().get(0);
    assertEquals("Title", title.getName());
    assertEquals("it's", ((ParameterName) title.getValue()).getValue().asString(null));
    Comparison where = (Comparison) u.getWhereClause();
    assertEquals("Id", ((ParameterValue) where.getLeft()).getName());
    assertEquals(5, ((ParameterName) where.getRight()).getValue().asInt(0));
    assertEquals("UPDATE [Org].[Project].[WorkItems] SET [Title] = 'it''s', [Priority] = 2 WHERE [Id] = 5", write(u));
    UpdateStatement copy = (UpdateStatement) u.clone();
    copy.addWhereClause(new Comparison(new ParameterValue("State"), ComparisonOperator.EQUAL, new ParameterName("@s")));
    assertEquals("UPDATE [Org].[Project].[WorkItems] SET [Title] = 'it''s', [Priority] = 2 WHERE [Id] = 5 AND [State] = @s", write(copy));
    assertEquals(where, u.getWhereClause());

    UpdateStatement set = (UpdateStatement) parse("UPDATE t SET (a, b) = SELECT x, y FROM s WHERE k = ?");
    assertEquals("UPDATE [t] SET ([a], [b]) = (SELECT [x], [y] FROM [s] WHERE [k] = ?)", write(set));
    assertThrows(Exception.class, () -> parse("UPDATE t SET (a, b) = SELECT x FROM s"));
    assertThrows(Exception.class, () -> parse("UPDATE t SET a > 1"));
  }

  @Test
  void selectInsertDeleteAndExecRoundTrip() throws Exception {
    SelectQuery q = (SelectQuery) parse("select top 10 Id, t.Name AS n, * from [a].[b].Projects t "
        + "where (Name like 'x%' or State in ('New', 'Done')) and not Rev >= 2 and Owner is not null and Id <> @id "
        + "order by Name desc, Id");
    assertEquals(10, q.getLimit());
    assertEquals("t", q.getTable().getAlias());
    assertEquals("n", q.getColumns().get(1).getName());
    assertEquals("Name", q.getColumns().get(1).getColumnName());
    assertEquals(1, q.getParameters().size());
    assertEquals("SELECT [Id], [t].[Name] AS [n], * FROM [a].[b].[Projects] AS [t] WHERE ([Name] LIKE 'x%' OR [State] IN ('New', 'Done'))"
        + " AND NOT ([Rev] >= 2) AND [Owner] IS NOT NULL AND [Id] <> @id ORDER BY [Name] DESC, [Id] ASC LIMIT 10", write(q));
    assertEquals("SELECT * FROM [P] LIMIT 5 OFFSET 20", roundTrip("SELECT * FROM P OFFSET 20 ROWS FETCH NEXT 5 ROWS ONLY"));
    assertEquals("SELECT * FROM [P] WHERE [a] = 1 OR ([b] = -2.5 AND [c] = TRUE)", roundTrip("SELECT * FROM P WHERE a = 1 OR b = -2.5 AND c = true;"));

    InsertCommand ins = (InsertCommand) parse("INSERT INTO Projects (Name, \"Description\") VALUES (?, NULL)");
    assertEquals("INSERT INTO [Projects] ([Name], [Description]) VALUES (?, NULL)", write(ins));
    assertEquals("UPSERT INTO [T] ([a]) VALUES ('x')", roundTrip("UPSERT INTO T (a) VALUES ('x')"));
    assertThrows(SQLSyntaxErrorException.class, () -> parse("INSERT INTO T (a, b) VALUES (1)"));

    SqlStatement del = parse("DELETE FROM `Tags` WHERE Name = N'x'");
    assertEquals(OperationType.DELETE, del.getOperation());
    assertEquals("DELETE FROM [Tags] WHERE [Name] = 'x'", write(del));

    SqlStatement exec = parse("EXEC RunPipeline @PipelineId = 7, @Branch = 'main'");
    assertEquals(OperationType.EXECUTE, exec.getOperation());
    assertEquals("RunPipeline", exec.getName());
    assertEquals("PipelineId", exec.getColumns().get(0).getColumnName());
    assertEquals("EXEC [RunPipeline] @PipelineId = 7, @Branch = 'main'", write(exec));
    assertEquals("EXEC [p] 1, @x", roundTrip("CALL p(1, @x)"));
  }

  @Test
  void syntaxErrorsNameTheTokenAndPosition() {
    SQLSyntaxErrorException e = assertThrows(SQLSyntaxErrorException.class, () -> parse("SELECT * FROM T WHERE Id = = 3"));
    assertTrue(e.getMessage().contains("'='") && e.getMessage().contains("position 28"), e.getMessage());
    e = assertThrows(SQLSyntaxErrorException.class, () -> parse("SELECT * FROM T WHERE Name = 'open"));
    assertTrue(e.getMessage().contains("not closed") && e.getMessage().contains("position 30"), e.getMessage());
    e = assertThrows(SQLSyntaxErrorException.class, () -> parse("UPDATE T WHERE a = 1"));
    assertTrue(e.getMessage().contains("Incorrect syntax near 'WHERE'"), e.getMessage());
    assertThrows(SQLSyntaxErrorException.class, () -> parse("SELECT * FROM T extra junk"));
    assertThrows(SQLSyntaxErrorException.class, () -> parse("SELECT * FROM A JOIN B ON A.x = B.x"));
  }

  static String rewrite(String where) throws Exception {
    SelectQuery q = SelectQuery.parse("SELECT * FROM T WHERE " + where);
    new OrMergeRewriter().apply(q);
    return write(q).substring("SELECT * FROM [T] WHERE ".length());
  }

  @Test
  void orMergeRewriterFoldsOrsOnOneColumnIntoIn() throws Exception {
    assertEquals("[A] IN (1, 2)", rewrite("A = 1 OR A = 2"));
    assertEquals("[A] IN (1, 2, 3)", rewrite("A IN (1, 2) OR A = 3"));
    assertEquals("[A] IN (1, 2, 3)", rewrite("A = 1 OR A = 2 OR A = 3"));
    assertEquals("[A] IN (1, 2, 3, 4)", rewrite("A IN (1, 2) OR A IN (3, 4)"));
    assertEquals("[State] = 'x' OR [Id] IN (1, 2, 3)", rewrite("Id IN (1, 2) OR (State = 'x' OR Id = 3)"));
    assertEquals("[B] = 2 OR [A] IN (1, 3)", rewrite("A = 1 OR (B = 2 OR A = 3)"));
    assertEquals("[A] = 1 OR [B] = 2", rewrite("A = 1 OR B = 2"));
    assertEquals("[A] = 1 AND [A] = 2", rewrite("A = 1 AND A = 2"));
    assertEquals("[A] > 1 OR [A] = 2", rewrite("A > 1 OR A = 2"));
  }

  @Test
  void metadataVisitorFindsTheKeysOfAnUpdate() throws Exception {
    MetadataProvider keys = (c, s, t) -> new ColumnMeta[]{new ColumnMeta.Builder().setName("Id").setKey(true).build(),
        new ColumnMeta.Builder().setName("Title").build()};
    UpdateNode byKey = new UpdateNode((UpdateStatement) parse("UPDATE [O].[P].[WorkItems] SET Title = 'x' WHERE Id = 5"));
    assertTrue(byKey.requiresLookup());
    byKey.accept(new MetadataVisitor(keys));
    assertFalse(byKey.requiresLookup());
    assertEquals(0, byKey.getItems().size());

    UpdateNode byRange = new UpdateNode((UpdateStatement) parse("UPDATE [O].[P].[WorkItems] SET Title = 'x' WHERE Id > 5"));
    byRange.accept(new MetadataVisitor(keys));
    assertTrue(byRange.requiresLookup());

    UpdateNode unqualified = new UpdateNode((UpdateStatement) parse("UPDATE WorkItems SET Title = 'x' WHERE Id = 5"));
    unqualified.accept(new MetadataVisitor(keys));
    assertTrue(unqualified.requiresLookup());
  }

  @Test
  void cellValuesConvertAndRenderAsLiterals() throws Exception {
    assertEquals(Types.INTEGER, new CellValue(ValueType.NUMBER, "12").getType());
    assertEquals(Types.BIGINT, new CellValue(ValueType.NUMBER, "5000000000").getType());
    assertEquals(Types.DECIMAL, new CellValue(ValueType.NUMBER, "1.5").getType());
    assertEquals(new BigDecimal("1.5"), new CellValue(ValueType.NUMBER, "1.5").asObject(null));
    assertEquals(7L, new CellValue(ValueType.STRING, "7").asLong(0));
    assertTrue(new CellValue(ValueType.STRING, "yes").asBoolean(false));
    assertThrows(FormatException.class, () -> new CellValue(ValueType.STRING, "maybe").asBoolean(false));
    assertThrows(FormatException.class, () -> new CellValue(ValueType.STRING, "12x").asInt(0));
    assertEquals(3, CellValue.nullValue().asInt(3));
    assertEquals("1234.5678", new CellValue(Types.DOUBLE, 1234.5678, null).asString(null));

    DateTimeValue d = DateTimeValue.parse("2024-01-31T10:20:30.5+02:00");
    assertEquals("2024-01-31T10:20:30.500+02:00", new CellValue(Types.TIMESTAMP, d, null).asString(null));
    assertEquals(1, DateTimeValue.parse("2024-01-31").getKind());
    assertEquals("31/01/2024", new CellValue(Types.DATE, DateTimeValue.parse("2024-01-31"), new DateTimeFormats("x", "dd/MM/yyyy", null, null)).asString(null));
    assertEquals("2024-01-31T08:20:30.500+00:00", new CellValue(ValueType.STRING, "2024-01-31 08:20:30.5").asDateTime(null).format(CellValue.DATE_FORMAT.pattern));

    assertEquals("NULL", SqlReader.toSql(CellValue.nullValue(), SqlDialect.DEFAULT));
    assertEquals("42", SqlReader.toSql(new CellValue(ValueType.NUMBER, "42"), SqlDialect.DEFAULT));
    assertEquals("'O''Brien'", ResultCursor.toSql(new CellValue(ValueType.STRING, "O'Brien"), SqlDialect.DEFAULT));
    assertEquals("FALSE", SqlReader.toSql(CellValue.falseValue(), SqlDialect.DEFAULT));
  }

  @Test
  void tableNamesQualifyAndCopyWithoutTouchingTheOriginal() throws Exception {
    TableName t = ((SelectQuery) parse("SELECT * FROM [My Org].[Repo].[Items] i")).getTable();
    assertEquals("[My Org].[Repo].[Items]", t.toQualifiedString('[', ']'));
    assertTrue(t.isQualified());
    TableName renamed = TableName.builder(t).setName("Other").build();
    assertEquals("My Org.Repo.Other", renamed.toQualifiedString());
    assertEquals("My Org.Repo.Items", t.toQualifiedString());
    assertEquals("My Org.Repo.Items", ((TableName) t.clone()).toQualifiedString());
    assertEquals("SELECT * FROM [T] WHERE [a] = 1", new SqlTextRenderer(null).toSql(SelectQuery.parse("SELECT * FROM T WHERE a = 1")));
  }
}
