/*
 * SQL dialect that escapes quoted text by doubling the closing quote character and builds a
 * PRIMARY KEY clause from the flagged columns. Identifiers are quoted through identifierQuote
 * after escaping.
 */
package LorraRex;

public class MySqlDialect extends SqlDialect
{
    /**
     * Identifier quoting rule built from the "\"%s\"" pattern, used by quoteIdentifier.
     */
    private static final QuoteRule identifierQuote = new QuoteRule("\"%s\"", "?", true, false, true, false, false);

    /**
     * Doubles every occurrence of the closing quote character.
     */
    @Override
    public String escapeString(String data, String openQuote, String closeQuote)
    {
        // Null or empty data comes back unchanged.
        if (StringUtil.isNullOrEmpty(data))
            return data;

        // An empty quote string on either side leaves the data as is.
        if ((openQuote != null && 0 == openQuote.length()) || ((closeQuote != null) && (0 == closeQuote.length())))
            return data;

        // If either quote is null, both sides fall back to a double quote.
        if (null == openQuote || null == closeQuote)
        {
            openQuote = "\"";
            closeQuote = "\"";
        }

        char cstart = openQuote.charAt(0);
        char cend = closeQuote.charAt(0); 

        StringBuilder builder = new StringBuilder();
        char ch;

        for (int idx = 0; idx < data.length(); idx += 1)
        {
            ch = data.charAt(idx);

    
            // Only the first character of closeQuote is doubled: with a double quote, ab"c becomes
            // ab""c.
            if ((ch == cend))                
            {
                builder.append(ch);
            }
            
            builder.append(ch);
        }

        
        return builder.toString();
    }

    @Override
    public String buildPrimaryKeyClause(ParameterList<ColumnDataType> columns) throws Exception
    {
        StringBuilder primaryKeyClause = new StringBuilder();

        // Primary-key columns are joined with ", " in list order, each escaped and quoted.
        for (ColumnDataType column : columns)
        {
            if (column.primaryKey)
            {
                if (primaryKeyClause.length() > 0)
                    primaryKeyClause.append(", ");

                primaryKeyClause.append(quoteIdentifier(column.columnName));
            }
        }

        // With keys id and name the result is PRIMARY KEY(id, name) ENABLED, each name quoted;
        // with no key column the superclass builds the clause.
        if (primaryKeyClause.length() > 0)
        {
            primaryKeyClause.insert(0, "PRIMARY KEY(");
            primaryKeyClause.append(")");
            primaryKeyClause.append(" ENABLED");
            return primaryKeyClause.toString();
        }
        else
            return super.buildPrimaryKeyClause(columns);
    }
    
    private String quoteIdentifier(String columnName)
    {
         return identifierQuote.quote(escapeString(columnName, "\"", "\""));
    }
}
