package LorraRex;

import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of a catalog: its schemas.
 */
public class MetadataRepository {
  public final List<SchemaInfo> schemas = new ArrayList<SchemaInfo>();
}
