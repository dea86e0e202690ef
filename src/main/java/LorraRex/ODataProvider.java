package LorraRex;

import java.io.StringReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Describes the tables of an OData service. prepare keeps the connection and starts the request
 * settings, which the caller completes with the service's url and authentication; execute reads
 * the service's $metadata (CSDL) and, through writeEntity, writes a ListColumns row per property
 * of each entity set's type, with its JDBC type, its key, and what annotateColumn adds.
 */
public abstract class ODataProvider implements ProcedureInterface {
  protected ConnectionInfo catalogConnection;
  protected ResultRow requestProperties;
  protected boolean detectSchema;
  protected boolean ignoreTableNameCase;
  protected boolean sendTableNameInput;
  /** Attributes of the entity being written, given to each of its columns. */
  protected Hashtable<String, String> attributes = new Hashtable<String, String>();
  /** Annotations of the column being written, which annotateColumn moves into its attributes. */
  protected Hashtable<String, String> columnAnnotations = new Hashtable<String, String>();

  public String getName() {
    return "ListColumns";
  }

  /**
   * Starts fresh settings on each call; the caller sets the url and authentication before execute.
   */
  public void prepare(ProcedureRequest request) throws ProcessingException {
    catalogConnection = (ConnectionInfo) request.getObject("connection");
    requestProperties = new ValueStore();
  }

  public void execute(ProcedureRequest request) throws ProcessingException {
    // Names are appended to the url as they are, so it needs its trailing slash: a url ending in
    // svc/ gives svc/$metadata.
    String url = requestProperties.getValue("url");
    RestOperation service = new RestOperation() {
    };
    service.settings = requestProperties;
    HttpRequest http = new HttpRequest(catalogConnection, null);
    http.setUrl(url + "$metadata");
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace aware, so the lookups with the * namespace below match whatever namespace the
      // CSDL uses.
      factory.setNamespaceAware(true);
      root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(service.send(http, new HttpConnection(http))))).getDocumentElement();
    } catch (ProcessingException e) {
      throw e;
    } catch (Exception e) {
      throw ErrorFactory.wrap(e);
    }
    Hashtable<String, Element> types = new Hashtable<String, Element>();
    NodeList list = root.getElementsByTagNameNS("*", "EntityType");
    for (int i = 0; i < list.getLength(); i++) {
      // Types are keyed by simple name; of two types with the same name in different namespaces,
      // the last one wins.
      types.put(((Element) list.item(i)).getAttribute("Name"), (Element) list.item(i));
    }
    OutputWriter out = new OutputWriter();
    list = root.getElementsByTagNameNS("*", "EntitySet");
    for (int i = 0; i < list.getLength(); i++) {
      Element set = (Element) list.item(i);
      // EntityType is qualified, such as NS.Customer, and only the part after the last dot is
      // matched. A set of an unknown type is skipped.
      String type = set.getAttribute("EntityType").substring(set.getAttribute("EntityType").lastIndexOf('.') + 1);
      if (types.containsKey(type)) {
        writeEntity(out, request, null, new EntityInfo(type, set.getAttribute("Name")), new EntityArgument(types.get(type)), http, url + set.getAttribute("Name"));
      }
    }
    // All entity sets are gathered first and then written in one pass.
    MetadataHelper.writeColumns(out, request);
  }

  /** Adds a column per property of the entity's type to out, after annotateColumn. */
  protected void writeEntity(OutputWriter out, ProcedureRequest request, String entityTemplate, EntityInfo entity,
      EntityArgument arg, HttpRequest http, String odataUrl) throws ProcessingException {
    ArrayList<String> keys = new ArrayList<String>();
    // Every PropertyRef under the type marks a key, matched by property name.
    NodeList list = arg.type.getElementsByTagNameNS("*", "PropertyRef");
    for (int i = 0; i < list.getLength(); i++) {
      keys.add(((Element) list.item(i)).getAttribute("Name"));
    }
    // Matches the local name exactly, so NavigationProperty elements are not taken as columns.
    list = arg.type.getElementsByTagNameNS("*", "Property");
    for (int i = 0; i < list.getLength(); i++) {
      String name = ((Element) list.item(i)).getAttribute("Name");
      ColumnMeta column = new ColumnMeta.Builder().setName(name).setTable(entity.table).setKey(keys.contains(name)).build();
      column.dataType = sqlType(((Element) list.item(i)).getAttribute("Type"));
      // Annotations go in before the entity attributes, so an entity attribute wins over a column
      // annotation with the same lower-case key.
      annotateColumn(column);
      for (Map.Entry<String, String> e : attributes.entrySet()) {
        column.attributes.put(e.getKey().toLowerCase(), e.getValue());
      }
      out.add(column);
    }
  }

  /** Moves the column annotations and the column's metadata into its attributes. */
  protected void annotateColumn(ColumnMeta column) throws ProcessingException {
    for (Map.Entry<String, String> e : columnAnnotations.entrySet()) {
      column.attributes.put(e.getKey().toLowerCase(), e.getValue());
    }
    if (column.metadata != null) {
      for (Map.Entry<String, String> e : column.metadata.entrySet()) {
        column.attributes.put(e.getKey().toLowerCase(), e.getValue());
      }
    }
    // Cleared so that one column's annotations never reach the next column.
    columnAnnotations.clear();
    column.annotated = true;
  }

  /** The JDBC type of an Edm type. */
  private static int sqlType(String edmType) {
    switch (edmType) {
      case "Edm.Byte": case "Edm.SByte": case "Edm.Int16": case "Edm.Int32": return Types.INTEGER;
      case "Edm.Int64": return Types.BIGINT;
      case "Edm.Decimal": return Types.DECIMAL;
      case "Edm.Double": return Types.DOUBLE;
      case "Edm.Single": return Types.FLOAT;
      case "Edm.Boolean": return Types.BOOLEAN;
      case "Edm.Date": return Types.DATE;
      case "Edm.DateTimeOffset": return Types.TIMESTAMP;
      // Any other type, such as a Guid, a collection or a complex type, becomes VARCHAR.
      default: return Types.VARCHAR;
    }
  }
}
