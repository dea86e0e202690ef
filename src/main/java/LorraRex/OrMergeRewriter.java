package LorraRex;

/**
 * Rewrites OR conditions on one column into IN lists, such as a = 1 OR a = 2 into a IN (1, 2).
 */
public class OrMergeRewriter extends TreeRewriter {

	@Override
	protected SqlNode rewrite( SqlNode sb ) throws Exception
	{
		// Children are rewritten first, so nested ORs are merged from the bottom up.
		sb = super.rewrite( sb );
		if( sb instanceof BinaryCondition )
		{
			BinaryCondition cp = (BinaryCondition)sb;
			SqlExpression example = cp.getLeft();
	    SqlExpression implement = cp.getRight();
			if( cp.getOperator() == LogicalOperator.Or )
			{
				SqlNode merged = mergeOrOperands( cp, example, implement );
				if( merged != null )
					return merged;
				// Retried with the operands swapped so each pattern is matched from either side.
				merged = mergeOrOperands( cp, implement, example );
				if( merged != null )
					return merged;
			}
		}
		return sb;
	}

	private SqlNode mergeOrOperands( BinaryCondition sb, SqlExpression example, SqlExpression implement ) throws ProcessingException
	{
		// Cases in order: two equalities, an equality and an IN, two INs, then a term against a
		// nested OR.
		if( isColumnOperator( example, ComparisonOperator.EQUAL ) && isColumnOperator( implement, ComparisonOperator.EQUAL ) && sameColumn( (Comparison)example, (Comparison)implement ) )
			return mergeEqualities( (Comparison)example, (Comparison)implement );
		if( isColumnOperator( example, ComparisonOperator.EQUAL ) && isColumnOperator( implement, ComparisonOperator.IN ) && sameColumn( (Comparison)example, (Comparison)implement ) )
			return appendInValue( (Comparison)example, (Comparison)implement );
		if( isColumnOperator( example, ComparisonOperator.IN ) && isColumnOperator( implement, ComparisonOperator.IN ) && sameColumn( (Comparison)example, (Comparison)implement ) )
			return mergeInLists( (Comparison)example, (Comparison)implement );
		if( ( isColumnOperator( example, ComparisonOperator.EQUAL ) || isColumnOperator( example, ComparisonOperator.IN ) ) && implement instanceof BinaryCondition && ( (BinaryCondition)implement ).getOperator() == LogicalOperator.Or  ) {
			return mergeOrWith( sb, (BinaryCondition)implement, (Comparison)example );
		}
		return null;
	}

	private SqlNode mergeOrWith( BinaryCondition sb, BinaryCondition implement, Comparison term ) throws ProcessingException
	{
		Comparison match = findMatchingTerm( term, implement );
		if( match != null )
		{
			SqlNode merged = null;
			if( match.getOperator() == ComparisonOperator.EQUAL )
				merged = term.getOperator() == ComparisonOperator.IN ? appendInValue( match, term ) : mergeEqualities( term, match );
			else if( match.getOperator() == ComparisonOperator.IN) {
				if( term.getOperator() == ComparisonOperator.EQUAL )
					merged = appendInValue( term, match );
				else if( term.getOperator() == ComparisonOperator.IN ) 
					merged = mergeInLists( term, match );
			}
			if( merged != null ) {
				// The matched term is removed from the nested OR, and the rest is ORed with the
				// merged comparison.
				SqlExpression remaining = rewriteWithTable( implement, match );
				return new BinaryCondition( remaining, sb.getOperator(), merged );
			}
		}
		return null;
	}

	private SqlExpression rewriteWithTable( BinaryCondition operation, Comparison sub ) throws ProcessingException
	{
		// A temporary query wraps the condition so the rewriter can run over it; the table name is
		// never used.
		SelectQuery x = SelectQuery.parse( "SELECT * FROM T" );
		x.getWhere().setCondition( operation );
		try
		{
			new OperandReplacer( sub ).apply( x );
		}
		catch( Exception what )
		{
			throw ErrorFactory.wrap( what );
		}
		return x.getWhere().getCondition();
	}

	/**
	 * Searches only through OR nodes, left side first, for a comparison on the same column.
	 */
	private Comparison findMatchingTerm( Comparison match, BinaryCondition sb )
	{
		if( ( isColumnOperator( sb.getLeft(), ComparisonOperator.EQUAL ) || isColumnOperator( sb.getLeft(), ComparisonOperator.IN) ) && sameColumn( match, ( Comparison )sb.getLeft() ) )
			return (Comparison)sb.getLeft();
		if( ( isColumnOperator( sb.getRight(), ComparisonOperator.EQUAL ) || isColumnOperator( sb.getRight(), ComparisonOperator.IN) ) && sameColumn( match, ( Comparison)sb.getRight() ) )
			return (Comparison)sb.getRight();
		Comparison find = null;
		if( sb.getLeft() instanceof BinaryCondition && ( (BinaryCondition)sb.getLeft() ).getOperator() == LogicalOperator.Or )
			find = findMatchingTerm( match, ( BinaryCondition )sb.getLeft() );
		if( find == null && sb.getRight() instanceof BinaryCondition && ( (BinaryCondition )sb.getRight() ).getOperator() == LogicalOperator.Or )
			find = findMatchingTerm( match, (BinaryCondition )sb.getRight() );
		return find;
	}

	private static boolean sameColumn( Comparison example, Comparison implement )
	{
		// Callers must pass comparisons whose left side is a column reference; isColumnOperator
		// checks this first.
		return StringUtil.equalsIgnoreCase( ((ColumnReference)example.getLeft()).getColumnName(), ((ColumnReference)implement.getLeft()).getColumnName() );
	}

	private static boolean isColumnOperator( SqlExpression sb, ComparisonOperator kind )
	{
		return sb instanceof Comparison && ( ( ( Comparison )sb ).getOperator() == kind )
				&& ( ( ( Comparison )sb ).getLeft() instanceof ColumnReference )
				&& ( ( (Comparison)sb ).getRight() instanceof ParameterName || ( ( Comparison )sb ).getRight() instanceof ExpressionList );
	}

	/**
	 * Both sides must be literals; the result keeps first's value before second's.
	 */
	private static SqlNode mergeEqualities( Comparison first, Comparison second )
	{
		ParameterName section = (ParameterName)first.getRight();
		ParameterName list = (ParameterName)second.getRight();
		SqlExpression[] operands = new SqlExpression[ 2 ];
		operands[ 0 ] = section;
		operands[ 1 ] = list;
		return new Comparison( first.getLeft(), ComparisonOperator.IN, new ExpressionList( operands ) );
	}

	private static SqlNode appendInValue( Comparison equality, Comparison inList )
	{
		SqlExpression[] values = ( (ExpressionList)inList.getRight() ).getItems();
		SqlExpression[] merged = new SqlExpression[ values.length + 1 ];
		for( int i = 0; i < values.length; ++i  )
			merged[ i ] = values[ i ];
		// The equality's value goes last: a IN (1, 2) with a = 3 gives a IN (1, 2, 3).
		merged[ merged.length - 1 ] = equality.getRight();
		return new Comparison( inList.getLeft(), ComparisonOperator.IN, new ExpressionList( merged ) );
	}

	private static SqlNode mergeInLists( Comparison query, Comparison other )
	{
		SqlExpression[] leftValues = ( (ExpressionList)query.getRight() ).getItems();
		SqlExpression[] rightValues = ( (ExpressionList)other.getRight() ).getItems();
		SqlExpression[] merged = new SqlExpression[ leftValues.length + rightValues.length ];
		// The left values come first: (1, 2) with (3) gives (1, 2, 3). Duplicates are kept.
		for( int t = 0; t < ( leftValues.length + rightValues.length );++t  )
			if( t < leftValues.length )
				merged[ t ] = leftValues[ t ];
			else
				merged[ t ] = rightValues[ t - leftValues.length ];
		return new Comparison( query.getLeft(), ComparisonOperator.IN, new ExpressionList( merged ) );
	}

	class OperandReplacer extends TreeRewriter
	{
		private final Comparison target;

		public OperandReplacer( Comparison template )
		{
			target = template;
		}

		@Override
		protected SqlNode rewrite( SqlNode sb ) throws Exception
		{
			if( sb instanceof BinaryCondition )
			{
				BinaryCondition cp = (BinaryCondition)sb;
				SqlExpression example = cp.getLeft();
				SqlExpression implement = cp.getRight();
				// Matches by identity, so only the exact matched node is removed and its sibling
				// takes the place of the OR.
				if( example instanceof Comparison && example == target )
					return (SqlNode)implement;
				if( implement instanceof Comparison && implement == target )
					return (SqlNode)example;
			}
			return super.rewrite( sb );
		}
	}
}
