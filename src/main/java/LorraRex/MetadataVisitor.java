/*
 * Walks a query tree and, for update nodes on qualified tables, uses key-column metadata to decide
 * whether the node's lookup flag can be turned off and whether its item list can be cleared.
 * visitCommand, visitRelation and visitQuery descend into embedded queries, parent tables and join
 * tables. Each embedded query gets a new visitor sharing the same provider, and exceptions from it
 * are swallowed. visitNode does the key analysis: ResolvedFilter ranks columns against the key
 * metadata, and ColumnMatcher collects the matching ones into parameter lists whose sizes are
 * compared with the key count.
 */
package LorraRex;

import java.util.ArrayList;

public final class MetadataVisitor implements QueryVisitor
{
  /**
   * May be null. Then metaInfo stays empty, no key columns exist, and neither key-count check in
   * visitNode can pass.
   */
  private MetadataProvider metadataProvider;

  public MetadataVisitor(MetadataProvider provider)
  {
    this.metadataProvider = provider;
  }

  @Override
  public void visitCommand(TableName command) throws ProcessingException
  {
    // Errors while visiting an embedded query are swallowed, so a failing subquery does not stop
    // the walk of this command's parent and join.
    if (command.hasQuery())
    {
      SelectQuery querySource = command.getQuery();
      try
      {
        querySource.accept(new MetadataVisitor(this.metadataProvider));
      }
      catch (Exception e)
      {
      }
    }
    // Parent and join tables are visited recursively by this same visitor.
    if (command.hasParent())
    {
      visitCommand(command.getParent());
    }
    if (command.hasJoin())
    {
      visitCommand(command.getJoin().getTable());
    }
  }

  @Override
  public void visitColumn(ColumnReference column) throws ProcessingException
  {
  }

  @Override
  public void visitNode(QueryNode node) throws ProcessingException
  {
    if (!(node instanceof UpdateNode))
      return;

    UpdateNode updateNode = (UpdateNode) node;
    // With no lookup required and no items, there is nothing to decide.
    if (!updateNode.requiresLookup() && 0 == updateNode.getItems().size())
      return;

    if (ColumnChecks.hasWildcard(updateNode.getColumns()))
      return;

    TableName referencingEntityName = updateNode.getTable();
    // Metadata is requested only for qualified names. A provider failure leaves the empty array,
    // so no keys are found.
    if (!referencingEntityName.isQualified())
      return;
    ColumnMeta[] metaInfo = new ColumnMeta[0];
    if (metadataProvider != null)
    {
      try
      {
        metaInfo = metadataProvider.getColumns(referencingEntityName.getCatalog(), referencingEntityName.getSchema(), referencingEntityName.getName());
      }
      catch (Exception ex)
      {
      }
    }
    // Only key columns are kept. The update's parameters are compared against this list.
    ArrayList candidateMetaList = new ArrayList();
    for (ColumnMeta meta : metaInfo)
    {
      if (meta.isKey())
        candidateMetaList.add(meta);
    }

    ResolvedFilter lookup = new ResolvedFilter(candidateMetaList);

    ParameterList parameterList = new ParameterList();
    // parameterList receives the update columns that ColumnMatcher selects using the filter's
    // ranks.
    ColumnMatcher.collect(updateNode.getColumns(), parameterList, lookup);

    // Example: keys {id, region} and parameter columns @id and @region give two collected entries
    // for two keys, so the lookup flag is cleared. With no key metadata, this never fires.
    if (parameterList.size() == candidateMetaList.size() && candidateMetaList.size() > 0)
    {
      updateNode.setRequiresLookup(false);
    }

    // A second way to clear the lookup. Items that are not column references count as covered; a
    // column reference is covered if an update column has the same name, ignoring case. The first
    // uncovered one stops counting. Items [a, expr] with columns [A] reach 2 of 2, so the flag is
    // cleared.
    if (updateNode.requiresLookup() && updateNode.getItems().size() > 0)
    {
      int coveredCount = 0;
      for (SqlNode item : updateNode.getItems())
      {
        if (!(item instanceof ColumnReference))
        {
          coveredCount++;
          continue;
        }
        boolean isCovered = false;
        ColumnReference col = (ColumnReference) item;
        for (ColumnReference field : updateNode.getColumns())
        {
          if (StringUtil.equalsIgnoreCase(col.getName(), field.getName()))
          {
            isCovered = true;
            break;
          }
        }
        if (!isCovered)
        {
          break;
        }
        coveredCount++;
      }
      if (coveredCount == updateNode.getItems().size())
      {
        updateNode.setRequiresLookup(false);
      }

    }

    // Each parameter item is replaced by the same-named parameter column, skipping computed
    // columns. It is kept as is when none matches. Non-parameter items are left out.
    ParameterList assignedFields = new ParameterList();
    for (int i = 0; i < updateNode.getItems().size(); i++)
    {
      Object updateObject = updateNode.getItems().get(i);
      if (!(updateObject instanceof ParameterValue))
        continue;
      ParameterValue parameterField = (ParameterValue) updateObject;
      for (ColumnReference field : updateNode.getColumns())
      {
        if (field instanceof ComputedColumn)
        {
          continue;
        }
        if (field instanceof ParameterValue)
        {
          if (StringUtil.equalsIgnoreCase(field.getName(), parameterField.getName()))
          {
            parameterField = (ParameterValue) field;
            break;
          }
        }
      }
      assignedFields.add(parameterField);
    }
    // The key check is repeated on the assigned parameters. If they supply as many keys as exist
    // and the node has no condition, the node's own item list is emptied.
    parameterList.clear();
    ColumnMatcher.collect(assignedFields, parameterList, lookup);
    if (parameterList.size() == candidateMetaList.size() && candidateMetaList.size() > 0 && updateNode.getCondition() == null)
    {
      updateNode.getItems().clear();
    }
  }


  @Override
  public void visitRelation(Relation relation) throws ProcessingException
  {
    SelectQuery querySource = null;
    // Join and subquery relations carry a query, and other relations are skipped. A relation that
    // is both uses the subquery's query.
    if (relation instanceof JoinRelation)
    {
      querySource = ((JoinRelation) relation).getQuery();
    }
    if (relation instanceof SubqueryRelation)
    {
      querySource = ((SubqueryRelation) relation).getQuery();
    }
    if (querySource == null)
      return;
    try
    {
      // As in visitCommand, errors from the nested query are swallowed.
      querySource.accept(new MetadataVisitor(this.metadataProvider));
    }
    catch (Exception e)
    {
    }
  }

  @Override
  public void visitQuery(TableQuery query) throws ProcessingException
  {
    // A table query is handled as a command whose name is built from the query's table name and
    // alias.
    visitCommand(TableName.builder(query.getTableName()).setAlias(query.getAlias()).build());
  }

  // Ranks a column by whether its metadata marks it as a key.
  final class ResolvedFilter<T extends ColumnReference> implements RankFunction<T>
  {
    private final ArrayList<ColumnMeta> candidates;

    public ResolvedFilter(ArrayList<ColumnMeta> metadataList)
    {
      this.candidates = metadataList;
    }

    @Override
    public int rank(T item)
    {
      // Non-parameter items, and names not among the candidates, rank -1. A case-insensitive name
      // match on a key column ranks 0.
      if (!(item instanceof ParameterValue))
      {
        return -1;
      }
      ColumnMeta meta = findByName(item.getColumnName());
      if (null == meta)
        return -1;
      if (meta.isKey())
      {
        // it is a candidate.
        return 0;
      }
      return -1;
    }

    /**
     * Linear, case-insensitive search returning the first candidate with that name, or null.
     */
    private ColumnMeta findByName(String name)
    {
      for (ColumnMeta meta : this.candidates) {
        if (StringUtil.equalsIgnoreCase(name, meta.getName())) {
          return meta;
        }
      }
      return null;
    }
  }

}
