/*
 * Rewrites OR conditions on the same column into IN lists, such as a = @1 OR a = @2 into a IN (@1,
 * @2). rewrite tries mergeOrOperands in both operand orders. Besides direct pairs, a comparison
 * ORed with a nested OR is matched against a comparison anywhere inside that OR. The match is
 * merged with it and removed from the nested tree, and the remaining tree is ORed with the merged
 * IN.
 */
package LorraRex;

public class OrMergeRewriter extends TreeRewriter {

	@Override
	protected SqlNode rewrite( SqlNode node ) throws Exception
	{
		// The node passes through the base rewrite first, and merging applies to the node that it
		// returns.
		node = super.rewrite( node );
		if( node instanceof BinaryCondition )
		{
			BinaryCondition condition = (BinaryCondition)node;
			SqlExpression left = condition.getLeft();
	    SqlExpression right = condition.getRight();
			if( condition.getOperator() == LogicalOperator.Or )
			{
				// Both orders are tried because mergeOrOperands looks for a nested OR only in its
				// second operand.
				SqlNode merged = mergeOrOperands( condition, left, right );
				if( merged != null )
					return merged;
				merged = mergeOrOperands( condition, right, left );
				if( merged != null )
					return merged;
			}
		}
		return node;
	}

	private SqlNode mergeOrOperands( BinaryCondition or, SqlExpression first, SqlExpression second ) throws ProcessingException
	{
		// Equality with equality gives a two-value IN, equality with IN appends the value, and IN
		// with IN concatenates the lists; the column names must match without regard to case.
		if( isColumnOperator( first, ComparisonOperator.EQUAL ) && isColumnOperator( second, ComparisonOperator.EQUAL ) && sameColumn( (Comparison)first, (Comparison)second ) )
			return mergeEqualities( (Comparison)first, (Comparison)second );
		if( isColumnOperator( first, ComparisonOperator.EQUAL ) && isColumnOperator( second, ComparisonOperator.IN ) && sameColumn( (Comparison)first, (Comparison)second ) )
			return appendInValue( (Comparison)first, (Comparison)second );
		if( isColumnOperator( first, ComparisonOperator.IN ) && isColumnOperator( second, ComparisonOperator.IN ) && sameColumn( (Comparison)first, (Comparison)second ) )
			return mergeInLists( (Comparison)first, (Comparison)second );
		// The first operand is an equality or IN and the second is an OR, so a matching term is
		// searched for inside that OR.
		if( ( isColumnOperator( first, ComparisonOperator.EQUAL ) || isColumnOperator( first, ComparisonOperator.IN ) ) && second instanceof BinaryCondition && ( (BinaryCondition)second ).getOperator() == LogicalOperator.Or  ) {
			return mergeOrWith( or, (BinaryCondition)second, (Comparison)first );
		}
		return null;
	}

	private SqlNode mergeOrWith( BinaryCondition or, BinaryCondition nestedOr, Comparison term ) throws ProcessingException
	{
		// Traced for a = @1 OR (b = @2 OR a = @3): the match is a = @3, merged gives a IN (@1,
		// @3), and the result is (b = @2) OR a IN (@1, @3).
		Comparison match = findMatchingTerm( term, nestedOr );
		if( match != null )
		{
			SqlNode merged = null;
			// When the term is an IN and the match an equality, the match's value is appended to
			// the term's list.
			if( match.getOperator() == ComparisonOperator.EQUAL )
				merged = term.getOperator() == ComparisonOperator.IN ? appendInValue( match, term ) : mergeEqualities( term, match );
			else if( match.getOperator() == ComparisonOperator.IN) {
				if( term.getOperator() == ComparisonOperator.EQUAL )
					merged = appendInValue( term, match );
				else if( term.getOperator() == ComparisonOperator.IN ) 
					merged = mergeInLists( term, match );
			}
			if( merged != null ) {
				// The matched comparison is removed from the nested OR before the merged IN is
				// ORed with what is left.
				SqlExpression remaining = withoutTerm( nestedOr, match );
				return new BinaryCondition( remaining, or.getOperator(), merged );
			}
		}
		return null;
	}

	private SqlExpression withoutTerm( BinaryCondition or, Comparison term ) throws ProcessingException
	{
		// The condition is placed in a throwaway query so that the tree rewriter can walk it as a
		// whole statement.
		SelectQuery query = SelectQuery.parse( "SELECT * FROM T" );
		query.getWhere().setCondition( or );
		try
		{
			new OperandReplacer( term ).apply( query );
		}
		catch( Exception e )
		{
			// Checked exceptions from the rewrite are rethrown as ProcessingException.
			throw ErrorFactory.wrap( e );
		}
		return query.getWhere().getCondition();
	}

	private Comparison findMatchingTerm( Comparison term, BinaryCondition or )
	{
		// Direct children are checked first, then nested ORs depth-first with the left side first,
		// and the first comparison on the same column wins.
		if( ( isColumnOperator( or.getLeft(), ComparisonOperator.EQUAL ) || isColumnOperator( or.getLeft(), ComparisonOperator.IN) ) && sameColumn( term, ( Comparison )or.getLeft() ) )
			return (Comparison)or.getLeft();
		if( ( isColumnOperator( or.getRight(), ComparisonOperator.EQUAL ) || isColumnOperator( or.getRight(), ComparisonOperator.IN) ) && sameColumn( term, ( Comparison)or.getRight() ) )
			return (Comparison)or.getRight();
		Comparison found = null;
		if( or.getLeft() instanceof BinaryCondition && ( (BinaryCondition)or.getLeft() ).getOperator() == LogicalOperator.Or )
			found = findMatchingTerm( term, ( BinaryCondition )or.getLeft() );
		if( found == null && or.getRight() instanceof BinaryCondition && ( (BinaryCondition )or.getRight() ).getOperator() == LogicalOperator.Or )
			found = findMatchingTerm( term, (BinaryCondition )or.getRight() );
		return found;
	}

	private static boolean sameColumn( Comparison first, Comparison second )
	{
		// Both left sides must be ColumnReferences, which isColumnOperator has already checked for
		// every caller.
		return StringUtil.equalsIgnoreCase( ((ColumnReference)first.getLeft()).getColumnName(), ((ColumnReference)second.getLeft()).getColumnName() );
	}

	private static boolean isColumnOperator( SqlExpression expression, ComparisonOperator kind )
	{
		// The left side must be a column reference and the right side a single parameter or an
		// expression list.
		return expression instanceof Comparison && ( ( ( Comparison )expression ).getOperator() == kind )
				&& ( ( ( Comparison )expression ).getLeft() instanceof ColumnReference )
				&& ( ( (Comparison)expression ).getRight() instanceof ParameterName || ( ( Comparison )expression ).getRight() instanceof ExpressionList );
	}

	private static SqlNode mergeEqualities( Comparison first, Comparison second )
	{
		ParameterName firstValue = (ParameterName)first.getRight();
		ParameterName secondValue = (ParameterName)second.getRight();
		SqlExpression[] operands = new SqlExpression[ 2 ];
		operands[ 0 ] = firstValue;
		operands[ 1 ] = secondValue;
		return new Comparison( first.getLeft(), ComparisonOperator.IN, new ExpressionList( operands ) );
	}

	private static SqlNode appendInValue( Comparison equality, Comparison inList )
	{
		SqlExpression[] values = ( (ExpressionList)inList.getRight() ).getItems();
		// The equality's value goes after the existing values, so (@1, @2) plus @3 gives (@1, @2,
		// @3).
		SqlExpression[] merged = new SqlExpression[ values.length + 1 ];
		for( int i = 0; i < values.length; ++i  )
			merged[ i ] = values[ i ];
		merged[ merged.length - 1 ] = equality.getRight();
		return new Comparison( inList.getLeft(), ComparisonOperator.IN, new ExpressionList( merged ) );
	}

	private static SqlNode mergeInLists( Comparison first, Comparison second )
	{
		SqlExpression[] leftValues = ( (ExpressionList)first.getRight() ).getItems();
		SqlExpression[] rightValues = ( (ExpressionList)second.getRight() ).getItems();
		SqlExpression[] merged = new SqlExpression[ leftValues.length + rightValues.length ];
		// The first list's values come before the second's, so (@1) and (@2, @3) give (@1, @2,
		// @3).
		for( int t = 0; t < ( leftValues.length + rightValues.length );++t  )
			if( t < leftValues.length )
				merged[ t ] = leftValues[ t ];
			else
				merged[ t ] = rightValues[ t - leftValues.length ];
		return new Comparison( first.getLeft(), ComparisonOperator.IN, new ExpressionList( merged ) );
	}

	/**
	 * Replaces the binary condition that directly holds the target comparison with its other
	 * operand.
	 */
	class OperandReplacer extends TreeRewriter
	{
		private final Comparison target;

		public OperandReplacer( Comparison term )
		{
			target = term;
		}

		@Override
		protected SqlNode rewrite( SqlNode node ) throws Exception
		{
			if( node instanceof BinaryCondition )
			{
				BinaryCondition condition = (BinaryCondition)node;
				SqlExpression left = condition.getLeft();
				SqlExpression right = condition.getRight();
				// Matching is by reference, so only that exact node is removed, and never an equal
				// copy of it.
				if( left instanceof Comparison && left == target )
					return right;
				if( right instanceof Comparison && right == target )
					return left;
			}
			// Nodes without the target are handed to the base rewrite.
			return super.rewrite( node );
		}
	}
}
