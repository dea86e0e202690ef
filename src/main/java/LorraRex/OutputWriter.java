package LorraRex;

import java.util.ArrayList;

/**
 * The columns an OData metadata walk has described, written as ListColumns rows at its end.
 */
public class OutputWriter extends ArrayList<ColumnMeta> {
}
