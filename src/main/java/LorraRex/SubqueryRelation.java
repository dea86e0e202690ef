package LorraRex;

/**
 * A relation to the rows of a subquery.
 */
public class SubqueryRelation extends Relation {
  private final SelectQuery query;

  public SubqueryRelation(SelectQuery query) {
    // The query is kept as given, not copied.
    this.query = query;
  }

  public SelectQuery getQuery() {
    return query;
  }
}
