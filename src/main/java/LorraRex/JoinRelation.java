package LorraRex;

/**
 * A relation to the rows of a joined query.
 */
public class JoinRelation extends Relation {
  private final SelectQuery query;

  public JoinRelation(SelectQuery query) {
    // The query is kept as given, so later changes to it show through getQuery.
    this.query = query;
  }

  public SelectQuery getQuery() {
    return query;
  }
}
