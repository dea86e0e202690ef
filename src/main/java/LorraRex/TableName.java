package LorraRex;

import java.util.ArrayList;

/**
 * <p>TableName holds a table name definition with its alias, catalog, schema, and so on.</p>
 */
public final class TableName implements QueryNode, TableReference {

  // The name of the target catalog.
  private final String catalog;
  // The name of the target schema.
  private final String schema;
  // The table name.
  private final String name;
  // The table name alias.
  private final String alias;
  // The join part if it exists on the table.
  private final JoinClause join;
  // The parent table of a nested join.
  private final TableName parent;
  // The table if nested queries used
  private final SelectQuery query;
  // The pivot information if PIVOT clause used to make the rows to columns
  private final PivotClause pivot;
	// The table if cross apply used
    private final CrossApplyClause apply;
    
    private final TableFunction tableFunction;

  // contains each table name part.
  private final String[] parts;
  // the levels information.
  private int level;
  // The source.
  private SourceInfo source;
  // Data origin from which the table name created/calculated.
  private QueryNode origin;

  /**
   * Creates a new table name.
   * 
   * @param builder provides the builder for the table name.
   */
  private TableName(final Builder builder) {
    // Only references are copied. The parts array and the clause objects are shared with the
    // builder.
    this.parts = builder.parts;
    this.catalog = builder.catalog;
    this.schema = builder.schema;
    this.name = builder.name;
    this.alias = builder.alias;
    this.pivot = builder.pivot;
    this.join = builder.join;
    this.parent = builder.parent;
    this.query = builder.query;
	this.apply = builder.apply;
	this.tableFunction = builder.tableFunction;
    this.level = builder.level;
    this.source = builder.source;
    this.origin = builder.origin;
  }

  /**
   * Creates a nested table name with the given alias.
   * 
   * @param alias the alias of the nested table.
   * 
   * @return the nested table name.
   */
  public static TableName createNested(final String alias) {
    // The "____" name is the marker that isNested() looks for.
    return new Builder("____").setAlias(alias).build();
  }

  @Override
  public Object clone() {
    // Catalog and schema are not set here. Build() recovers them from parts[0] and parts[1]. Level
    // is not copied, so the clone gets the builder default of -1. Pivot, apply, tableFunction and
    // source are shared rather than cloned. The parts array is copied, as build() writes into it.
    return new Builder(name)
			.setParts(parts.clone())
        .setAlias(alias)
        .setJoin(join != null ? (JoinClause) join.clone() : null)
        .setParent(parent != null ? (TableName) parent.clone() : null)
        .setQuery(query != null ? (SelectQuery) query.clone() : null)
        .setPivot(pivot)
				.setApply(apply)
				.setTableFunction(tableFunction)
				.setSource(source)
        .setOrigin(origin != null ? (QueryNode) origin.clone() : null)
        .build();
  }

  public String getCatalog() {
    return catalog;
  }

  public String getSchema() {
    return schema;
  }

  public String getName() {
    return name;
  }

  public String getAlias() {
    return alias;
  }

  public JoinClause getJoin() {
    return join;
  }

  public TableName getParent() {
    return parent;
  }

  public SelectQuery getQuery() {
    return query;
  }

  public PivotClause getPivot() {
    return pivot;
  }


  /**
   * Returns the qualified name of the table. <b>The un-aliased table name.</b> <br>
   * It will return the table name with the schema and catalog prefix, for example,
   * if the table definition is "database/packages.customer"
   * and aliased "packages.customer c", then the function returns the following string:
   * "database.packages.customer"
   * 
   * @return the un-aliased table name of the table, see the example above.
   */
  public String toQualifiedString() {
    return toQualifiedString('\0');
  }

  /**
   * Gets the un-aliased full table name with each part enclosed in the given
   * character on both sides.
   * 
   * @param prefix to be used for top enclosing.
   * @return full table name.
   */
  public String toQualifiedString(char prefix) {
	  return toQualifiedString(prefix, prefix);
  }
  
  /**
   * Gets the un-aliased full table name, for example, if the table definition is
   * "database/packages.customer" and aliased "packages.customer c" and the prefix is
   * '[' and the postfix is ']', then the function returns the following string:
   * "[database].[packages].[customer]"
   * 
   * @param prefix to be used for top enclosing.
   * @param postfix postfix to be used for top enclosing.
   * @return full table name.
   */
  public String toQualifiedString(char prefix, char postfix) {
    // With no catalog or schema, only the bare name is returned, even if parts holds more entries.
    if (this.catalog == null && this.schema == null)
      return toNamedString(prefix, postfix);

    ArrayList<String> segments = new ArrayList<String>();
    for (int i = 0; i < parts.length; i++) {
      // Null parts are skipped entirely. An empty part still adds an empty, unenclosed segment.
      if (parts[i] == null)
        continue;

      StringBuilder sb = new StringBuilder();
      if (!StringUtil.isNullOrEmpty(parts[i])) {
        if (prefix != '\0') {
          sb.append(prefix);
        }
        sb.append(parts[i]);
        if (postfix != '\0') {
          sb.append(postfix);
        }
      }

      // Parts beyond the first three are moved to the front in their own order. For example,
      // {"db","pk","cust","x"} gives "x.db.pk.cust".
      if (i < 3)
        segments.add(sb.toString());
      else
        segments.add(i - 3, sb.toString());
    }

    return StringUtil.join(".", segments);
  }

  /**
   * Gets the table name only, for example, if the table definition is
   * "database/packages.customer" and aliased "packages.customer c" then the
   * function returns the following string: "customer". The name is enclosed
   * only when a prefix is given.
   * 
   * @return the table name, see the example above.
   */
  private String toNamedString(char prefix, char postfix) {
    // '\0' means no enclosing. The postfix is only checked through the prefix.
    if (prefix != 0) {
      return prefix + name + postfix;
    }

    return name;
  }

  /**
   * Returns the full name of the table. The returned table name may be aliased.
   * 
   * @return full name of the table. The returned table name may be aliased. 
   */
  public String getFullName() {
    String returnName = getName();

    // The alias is used only when the name fails NameCheck and an alias exists.
    if (!NameCheck.isValid(returnName)) {
      returnName = getAlias() != null ? getAlias() : returnName;
    }

    return returnName;
  }

  /**
   * Returns the separated table name parts.
   * 
   * @return the separated table name parts.
   */
  public String[] getParts() {
    return parts;
  }

  /**
   * Returns the root table, following the parent tables and the tables of nested queries.
   *
   * @return the root table of this table, or this table if it has no parent.
   */
  public TableName getRoot() {
    // A parent takes priority over a nested query. Both are followed recursively up to a table
    // with neither.
    if (parent != null)
      return parent.getRoot();
    
    if (query != null) {
      final TableName parentTable = query.getTable();
      if (parentTable != null)
        return parentTable.getRoot();
    }
    
    return this;
  }

  /**
   * Returns the cross apply, if used, or null if not used.
   * 
   * @return the cross apply, or null if not used.
   */
  public CrossApplyClause getApply() {
    return apply;
	}
	
	public TableFunction getTableFunction() { return tableFunction; }

  public SourceInfo getSource() {
    return source;
  }

  public void accept(QueryVisitor visitor) throws Exception {
    visitor.visitCommand(this);
  }

	/**
	 * Checks if this is a <b>nested query table</b>.
	 * 
	 * @return true, if this table name is coming from a nested query.
	 */
  public boolean hasQuery() {
    return query != null;
  }

	/**
	 * Checks if this table has a <b>parent table</b>.
	 * 
	 * @return true, if this table has a parent.
	 */
  public boolean hasParent() {
    return parent != null;
  }

	/**
	 * Checks if this is a <b>pivoted table</b>.
	 * 
	 * @return true, if this table is a result of pivot.
	 */
  public boolean hasPivot() {
    return pivot != null;
  }

  /** Whether the name is qualified with catalog and schema. */
  public boolean isQualified() {
    return catalog != null && schema != null;
  }

  /**
   * Pivot and apply do not affect this check.
   */
  public boolean isSimple() {
    return !hasQuery() && !hasParent() && !hasJoin();
  }

  public boolean isNested() {
    // This matches the "____" marker case-insensitively. The NESTED_JOIN and NESTED_QUERY names
    // from the other builders do not match.
    return StringUtil.contains(name, "____", true);
  }

	/**
	 * Checks if this is a <b>joined table</b>.
	 * 
	 * @return true, if this is joined table.
	 */
	public boolean hasJoin() {
		return getJoin() != null;
	}

	/**
	 * Checks if this is an <b>applied table</b>.
	 * 
	 * @return true, if this is an applied table.
	 */
  public boolean hasApply() {
    return apply != null;
    }

      /**
     * Checks if the alias is different than the table name.
     * 
     * @return true if the alias is different than the table name, otherwise false.
     */
  public boolean isAliasDifferent() {
    // The comparison is case-sensitive. A null name with a non-null alias counts as different.
    // Build() sets alias to name when none is given, so default tables report false.
    boolean isAliasDifferent = getName() == null && getAlias() != null;
    isAliasDifferent = isAliasDifferent || (getName() != null && getAlias() != null && !getName().equals(getAlias()));

    return isAliasDifferent; 
  }

  /**
   * Creates the {@link Builder} using the <i>name</i> of the table.
   * 
   * @param name creates the {@link Builder} using the <i>name</i> of the table.
   * 
   * @return {@link Builder}, the builder of this class.
   */
  public static Builder builder(final String name) {
    return new Builder(name);
  }

  /**
   * Creates the {@link Builder} using the table name as the base for the builder.
   * 
   * @param tableName table name as the base for the builder.
   * 
   * @return {@link Builder}, builds the table name.
   */
  public static Builder builder(TableName tableName) {
    return new Builder(tableName);
  }

  public static Builder builder(TableName tableName, SourceInfo source) {
    return new Builder(tableName, source);
  }

  public static Builder builder(final String catalog, final String schema, final String name) {
    return new Builder(catalog, schema, name);

  }

  /**
   * Creates a query builder which is then used to build up the table name.
   *
   * @param query creates a query builder which is then used to build up the table name.
   *
   * @return {@link QueryBuilder}, the query builder.
   */
  public static QueryBuilder queryBuilder(final SelectQuery query) {
    return new QueryBuilder(query);
  }

  /**
   * Creates a join builder.
   *
   * @param parentTable parent table.
   *
   * @return {@link JoinBuilder}, builder for the join.
   */
  public static JoinBuilder joinBuilder(final TableName parentTable) {
    return new JoinBuilder(parentTable);
  }

  /**
   * Creates a builder for joins.
   */
  public static final class JoinBuilder {
    // holds the alias value
    private String alias = null;
    // table name
    private final TableName table;

    /**
     * Create a new join builder.
     *
     * @param table table name.
     */
    public JoinBuilder(final TableName table) {
      this.table = table;
    }

    /**
     * Sets the alias of the joined table.
     *
     * @param alias alias of the joined table.
     *
     * @return {@link JoinBuilder}, join builder instance.
     */
    public JoinBuilder setAlias(final String alias) {
      this.alias = alias;
      return this;
    }

    /**
     * Builds the join name, this normal can be used for nested joins.
     *
     * @return {@link TableName}, the table name
     */
    public TableName build() {
      // The joined table is kept as the parent, so getRoot() reaches it.
      return new TableName.Builder("NESTED_JOIN").setAlias(alias).setParent(table).build();
    }
  }

  /**
   * Represents a query builder for the table name instance.
   *
   * @see Builder
   */
  public static final class QueryBuilder {
    // the alias name
    private String alias = null;
    // the query used for this builder.
    private final SelectQuery query;

    /**
     * Creates a new query builder.
     *
     * @param query the query used for this builder instance.
     */
    public QueryBuilder(final SelectQuery query) {
      this.query = query;
    }

    /**
     * Sets the alias that is to be used for the query.
     *
     * @param alias sets the alias that is to be used for the query.
     *
     * @return {@link QueryBuilder}, the query builder.
     */
    public QueryBuilder setAlias(final String alias) {
      this.alias = alias;
      return this;
    }

    /**
     * Builds the table name using the query, and so on.
     *
     * @return {@link TableName} the table name created by from the queries.
     */
    public TableName build() {
      return new TableName.Builder("NESTED_QUERY").setAlias(alias).setQuery(query).build();
    }
  }

  public static final class Builder {
    private String           name;
    private String           alias        = null;
    private PivotClause  pivot        = null;

    private String catalog = null;
    private String schema = null;
    private JoinClause join = null;
    private TableName parent = null;
    private SelectQuery query = null;
	private CrossApplyClause apply = null;
	private TableFunction tableFunction = null;

    private String[] parts = null;
    /**
     * -1 is the level whenever setLevel is not called, including in clone().
     */
    private int level = -1;
    private SourceInfo source = null;
    private QueryNode origin = null;

    public Builder(String name) {
      this.name = name;
    }

    public Builder(final String catalog, final String schema, final String name) {
      this.catalog = catalog;
      this.schema = schema;
      this.name = name;
    }
 
    /**
     * This copies references only, and the parts array. Later setters replace fields without
     * touching the source table.
     */
    public Builder(final TableName tableName) {
      this.name = tableName.getName();
      this.alias = tableName.getAlias();
      this.pivot = tableName.getPivot();
      this.catalog = tableName.getCatalog();
      this.schema = tableName.getSchema();
      this.join = tableName.getJoin();
      this.parent = tableName.getParent();
      this.query = tableName.getQuery();
	  this.apply = tableName.getApply();
	  this.tableFunction = tableName.getTableFunction();
      this.parts = tableName.getParts().clone();
      this.level = tableName.level;
      this.source = tableName.source;
      this.origin = tableName.origin;
    }

    /**
     * This is the same as the copy constructor, except that the given source replaces the table's
     * source.
     */
    public Builder(final TableName tableName, final SourceInfo source) {
      this.name = tableName.getName();
      this.alias = tableName.getAlias();
      this.pivot = tableName.getPivot();
      this.catalog = tableName.getCatalog();
      this.schema = tableName.getSchema();
      this.join = tableName.getJoin();
      this.parent = tableName.getParent();
      this.query = tableName.getQuery();
	  this.apply = tableName.getApply();
	  this.tableFunction = tableName.getTableFunction();
	  this.parts = tableName.getParts().clone();
      this.level = tableName.level;
      this.origin = tableName.origin;
      this.source = source;
    }

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setAlias(String alias) {
      this.alias = alias;
      return this;
    }

    public Builder setPivot(PivotClause pivot) {
      this.pivot = pivot;
      return this;
    }

    public Builder setCatalog(String catalog) {
      this.catalog = catalog;
      return this;
    }

    public Builder setSchema(String schema) {
      this.schema = schema;
      return this;
    }

    public Builder setJoin(JoinClause join) {
      this.join = join;
      return this;
    }

    public Builder setParent(TableName parent) {
      this.parent = parent;
      return this;
    }

    public Builder setQuery(SelectQuery query) {
      this.query = query;
      return this;
    }

	/**
	 * Sets the cross apply.
	 * 
	 * @param apply cross apply.
	 * 
	 * @return {@link Builder}.
	 */
	public Builder setApply(CrossApplyClause apply) {
		this.apply = apply;
		return this;
	}

	public Builder setTableFunction(TableFunction tableFunction) {
		this.tableFunction = tableFunction;
		return this;
	}

    public Builder setParts(String[] parts) {
      this.parts = parts;
      return this;
    }

    public Builder setLevel(int level) {
      this.level = level;
      return this;
    }

    public Builder setSource(final SourceInfo source) {
      this.source = source;
      return this;
    }

    public Builder setOrigin(final QueryNode origin) {
      this.origin = origin;
      return this;
    }

    public TableName build() {
      // Without explicit parts, the array is built from catalog, schema and name in that order.
      if (parts == null) {
        parts = new String[]{catalog, schema, name};
      }
      else {
        // Catalog and schema set on the builder override the parts. The given array is changed in
        // place, and parts[2] always takes the builder's name.
        catalog = StringUtil.firstNonNull(catalog, parts[0]);
        parts[0] = catalog;

        schema = StringUtil.firstNonNull(schema, parts[1]);
        parts[1] = schema;

        parts[2] = name;
      }

      // The alias defaults to the name, so getAlias() is non-null whenever a name is given.
      if (alias == null) {
        alias = name;
      }

      return new TableName(this);
    }
  }
}

// end class TableName
