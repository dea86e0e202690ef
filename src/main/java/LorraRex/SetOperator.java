package LorraRex;

/**
 * The kind of set operation to perform.
 */
public enum SetOperator
{
    /**
     * The SQL set operator UNION.
     */
    UNION,
    /**
     * The SQL set operator UNION ALL.
     */
    UNION_ALL,
    /**
     * The SQL set operator EXCEPT (MINUS in Oracle).
     */
    EXCEPT,
    /**
     * The SQL set operator INTERSECT.
     */
    INTERSECT
}
