/*
 * Gives one callback per kind of plan element, from the command's table to columns, relations and
 * table queries; each may throw ProcessingException.
 */
package LorraRex;

/**
 * Walks the nodes of a query plan.
 */
public interface QueryVisitor {
  void visitCommand(TableName table) throws ProcessingException;

  void visitColumn(ColumnReference column) throws ProcessingException;

  void visitNode(QueryNode node) throws ProcessingException;

  void visitRelation(Relation relation) throws ProcessingException;

  void visitQuery(TableQuery query) throws ProcessingException;
}
