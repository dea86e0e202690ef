/*
 * Implements a java.sql.Driver for Azure DevOps URLs. It registers itself with DriverManager when
 * the class loads and recognises URLs by a long or short driver prefix, optionally preceded by a
 * product prefix. connect strips the prefix and normalises and checks property names. It then
 * layers values from ProductRegistry definitions, the caller's Properties and finally the URL's
 * own parameters into one settings map, hands that map to ConnectionManager and wraps the result
 * in an AzureDevOpsConnection. getPropertyInfo describes the supported options either straight
 * from a product's definitions or from a fixed table merged with the URL's parameters. connect
 * calls acceptsURL first, so both must agree on which prefixes are valid.
 */
package LorraRex;

import cdata.jdbc.azuredevops.AzureDevOpsConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * JDBC driver for AzureDevOps.
 */
public class AzureDevOpsDriver extends BaseDriver implements java.sql.Driver {
  /**
   * Public no-argument constructor that the static block uses to create the single instance handed
   * to DriverManager; it declares SQLException, which that block turns into an initialization
   * error.
   */
  public AzureDevOpsDriver() throws SQLException {
    super();
  }

  /**
   * Holds the same array object as ProductRegistry.productNames. acceptsURL, connect and
   * getPropertyInfo each walk it starting at index 1, and each prepends entry plus a colon to a
   * driver prefix, so an entry p matches URLs of the form p:jdbc:azuredevops:... . Entries are
   * compared as stored against a lowercased URL, so only lowercase entries can ever match.
   */
  private static final String[] productPrefixes = ProductRegistry.productNames;
  /**
   * Public, static and mutable, so one value is shared by every instance and every connection.
   * connect reads it on each call and writes it into the settings under rtk only when rtk is
   * missing or empty there, so an rtk already in the settings, for example from the URL, takes
   * precedence.
   */
  public static String runtimeKey;

  // DriverManager hands URLs only to registered drivers.
  static {
    // Static initializers run in textual order, so productPrefixes and runtimeKey are already
    // initialised when this instance is constructed and registered.
    try {
      DriverManager.registerDriver(new AzureDevOpsDriver());
    } catch (SQLException e) {
      // Rethrowing as ExceptionInInitializerError makes class initialization fail, and the JVM
      // then reports any later use of this class as NoClassDefFoundError instead of leaving a
      // loaded but unregistered driver.
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Decides by prefix alone whether this driver handles the URL; nothing after the prefix is
   * examined, so a URL consisting only of the long prefix is accepted even though connect then
   * works with an empty remainder. Null or empty URLs are rejected before any lowercasing, which
   * keeps toLowerCase from failing on null.
   */
  @Override
  public boolean acceptsURL(String url) throws SQLException {
    // Read on every call, so changing the system property affects the next URL without reloading
    // the driver. Boolean.parseBoolean returns true only for the text true in any case, so a
    // missing, empty or misspelt value leaves the short prefix allowed.
    boolean disableBackCompat = Boolean.parseBoolean(StringUtil.getSystemProperty("cdata.jdbc.useCDataPrefixOnly", "false"));

    if (url == null || url.isEmpty()) {
      return false;
    }
    // Lowercasing once makes every test below case-insensitive; for example
    // JDBC:AZUREDEVOPS:Organization=x matches the short prefix.
    String lurl = url.toLowerCase();
    // The long prefix is always accepted; the short one is rejected only when the system property
    // above is true.
    if (lurl.startsWith("jdbc:cdata:azuredevops:") || (!disableBackCompat && lurl.startsWith("jdbc:azuredevops:"))) {
      return true;
    }
    else {
      // The product-prefixed forms accept both the long and the short prefix whatever the system
      // property says, so disabling the short prefix affects only URLs without a product prefix.
      for (int i = 1; i < productPrefixes.length; i++) {
        if (lurl.startsWith(productPrefixes[i] + ":" + "jdbc:cdata:azuredevops:") || lurl.startsWith(productPrefixes[i] + ":" + "jdbc:azuredevops:")) {
          return true;
        }
      }
    }
    // Reached when no prefix matched, including URLs that merely contain a driver prefix somewhere
    // after the start.
    return false;
  }

  /**
   * Returns a newly built list on each call, so connect can use and keep it without affecting the
   * next call. Every name is already lowercase, matching the normalised keys connect compares
   * against. connect adds these names to the set passed to name validation and afterwards copies
   * any of them the caller actually supplied into the settings, with no default value.
   */
  private static ArrayList<String> getPropertyNames() {
    ArrayList<String> properties = new ArrayList<String>();
    properties.add("allownormalizebitasbool");
    properties.add("allowreadonlycolumnsinupdate");
    properties.add("appendzerosuffixtodecimal");
    properties.add("booleanasbit");
    properties.add("booleancolumnsize");
    properties.add("cachecommandtimeout");
    properties.add("cachedbhaspoolingenabled");
    properties.add("cacheoptions");
    properties.add("cacheschema");
    properties.add("cachestatusconnection");
    properties.add("cachestatusprovider");
    properties.add("cachetransactionsize");
    properties.add("charset");
    properties.add("checkpromptmode");
    properties.add("class");
    properties.add("clientculture");
    properties.add("connecttimeout");
    properties.add("contentbidiformatstr");
    properties.add("convertdatetimetogmt");
    properties.add("culture");
    properties.add("customizeddefaultcatalogname");
    properties.add("customizeddefaultschemaname");
    properties.add("customizedlog");
    properties.add("database");
    properties.add("datestringformat");
    properties.add("datetimestringformat");
    properties.add("dbtable");
    properties.add("decimalroundingmode");
    properties.add("defaultbinarysize");
    properties.add("defaultcolumnsize");
    properties.add("defaultdecimalprecision");
    properties.add("defaultdecimalscale");
    properties.add("defaultlongvarcharcolumnsize");
    properties.add("defaulttimestampscale");
    properties.add("disabletelemetry");
    properties.add("driver");
    properties.add("driverconfigonly");
    properties.add("emptydatevalue");
    properties.add("enabledscripttypes");
    properties.add("enableexecspschemaonlyquery");
    properties.add("enableloosecriteriaevaluation");
    properties.add("enablemultipesyncs");
    properties.add("enablepowerbicriteriamodifier");
    properties.add("encalgo");
    properties.add("enciv");
    properties.add("enckey");
    properties.add("enckeylen");
    properties.add("excludeembeddedschemas");
    properties.add("executestoredprocforschema");
    properties.add("fetchsize");
    properties.add("hideconnectionstringinlog");
    properties.add("hidecustomerdatainexceptions");
    properties.add("hideproperties");
    properties.add("httpversion");
    properties.add("identifierquotestring");
    properties.add("ignoretypeerrors");
    properties.add("ignoretypes");
    properties.add("includespresultcolumns");
    properties.add("includesynonyms");
    properties.add("invariantdecimalstring");
    properties.add("jar");
    properties.add("javatruststorepassword");
    properties.add("javatruststorepath");
    properties.add("javatruststoreprovider");
    properties.add("javatruststoretype");
    properties.add("jdbcdriverclassname");
    properties.add("jdbcurl");
    properties.add("logprefix");
    properties.add("maxbinarysize");
    properties.add("maxkeycolumnsize");
    properties.add("maxprecision");
    properties.add("maxthreads");
    properties.add("metadatabidiformatstr");
    properties.add("metadatasources");
    properties.add("minimumdatetime");
    properties.add("oauthencryptkey");
    properties.add("oauthgranttype");
    properties.add("oauthrefreshcontext");
    properties.add("odadriverclass");
    properties.add("odajndiname");
    properties.add("odapassword");
    properties.add("odapropertyconfigid");
    properties.add("odaurl");
    properties.add("odauser");
    properties.add("oemkey");
    properties.add("password");
    properties.add("platformsslvalidatormode");
    properties.add("pli");
    properties.add("preferreddateformats");
    properties.add("preferredtimeformats");
    properties.add("preloaddatalocation");
    properties.add("projectid");
    properties.add("prompt");
    properties.add("providerpermissions");
    properties.add("pwd");
    properties.add("query");
    properties.add("querycache");
    properties.add("queryenginemode");
    properties.add("refreshmetadataonschemadiscovery");
    properties.add("remarksreporting");
    properties.add("replaceinvaliddateswithnull");
    properties.add("replaceinvalidvalueswithnull");
    properties.add("replicateignoredeletederrors");
    properties.add("replicateinterval");
    properties.add("replicatestartdate");
    properties.add("reportmetadataexceptions");
    properties.add("returncatalog");
    properties.add("returnschema");
    properties.add("returnviewsastables");
    properties.add("rowsetbuffer");
    properties.add("schemacacheduration");
    properties.add("scope");
    properties.add("selectmethod");
    // The dot stays part of the name: connect's normalisation removes only spaces and underscores,
    // so a caller must write serialization.format, in any case, with its dot for the key to match.
    properties.add("serialization.format");
    properties.add("setbigstringtryclob");
    properties.add("sqldbmsname");
    properties.add("sslcert");
    properties.add("supportaccesslinkedmode");
    properties.add("supportenhancedsql");
    properties.add("supportnativedatatype");
    properties.add("supportscatalogsintabledefinitions");
    properties.add("supportsschemasintabledefinitions");
    properties.add("testpooledconnection");
    properties.add("throwskeynotfound");
    properties.add("timestringformat");
    properties.add("tokenstorecontext");
    properties.add("transactionasbatch");
    properties.add("uid");
    properties.add("usecacheinaccesslinkedmode");
    properties.add("usecolumnlabelascolumnname");
    properties.add("useinternalsecurityapi");
    properties.add("useplatformsslvalidator");
    properties.add("useragent");
    properties.add("userid");
    properties.add("username");
    properties.add("userviewsschemaname");
    properties.add("validatestoredprocedureparameters");
    properties.add("webservertimeout");
    return properties;
  }

  /**
   * Returns null for URLs acceptsURL rejects, which lets DriverManager offer the URL to other
   * drivers. Otherwise it strips the prefix, builds the settings map and an explicit-values map,
   * asks ConnectionManager for settings and returns a new AzureDevOpsConnection. Failures inside
   * the try block are converted with ConnectionUtil.toSQLException. Anything raised earlier, from
   * name validation of Properties keys or the missing-definitions check, leaves the method without
   * that conversion.
   */
  @Override
  public Connection connect(String url, java.util.Properties indicatedProperties) throws java.sql.SQLException {
    if (!acceptsURL(url)) {
      return null;
    }

    // Rebuilt on every call. It holds the lowercase option names passed to
    // checkInvalidPropertyName together with each normalised key from Properties and from the URL,
    // unless the URL remainder begins with the novalidation: marker.
    HashSet<String> providerPropertySet = new HashSet<String>();
    providerPropertySet.add("applytransformations");
    providerPropertySet.add("authscheme");
    providerPropertySet.add("autocache");
    providerPropertySet.add("azuredevopsedition");
    providerPropertySet.add("azuredevopsserviceapi");
    providerPropertySet.add("azureenvironment");
    providerPropertySet.add("azuretenant");
    providerPropertySet.add("batchsize");
    providerPropertySet.add("browsableschemas");
    providerPropertySet.add("cacheconnection");
    providerPropertySet.add("cachedriver");
    providerPropertySet.add("cachelocation");
    providerPropertySet.add("cachemetadata");
    providerPropertySet.add("cachetolerance");
    providerPropertySet.add("callbackurl");
    providerPropertySet.add("catalog");
    providerPropertySet.add("connectionlifetime");
    providerPropertySet.add("connectonopen");
    providerPropertySet.add("firewallautodetect");
    providerPropertySet.add("firewallpassword");
    providerPropertySet.add("firewallport");
    providerPropertySet.add("firewallserver");
    providerPropertySet.add("firewalltype");
    providerPropertySet.add("firewalluser");
    providerPropertySet.add("includecustomfields");
    providerPropertySet.add("initiateoauth");
    providerPropertySet.add("location");
    providerPropertySet.add("logfile");
    providerPropertySet.add("logmodules");
    providerPropertySet.add("maxlogfilecount");
    providerPropertySet.add("maxlogfilesize");
    providerPropertySet.add("maxrows");
    providerPropertySet.add("oauthaccesstoken");
    providerPropertySet.add("oauthclientid");
    providerPropertySet.add("oauthclientsecret");
    providerPropertySet.add("oauthexpiresin");
    providerPropertySet.add("oauthrefreshtoken");
    providerPropertySet.add("oauthsettingslocation");
    providerPropertySet.add("oauthtokentimestamp");
    providerPropertySet.add("oauthverifier");
    providerPropertySet.add("offline");
    providerPropertySet.add("organization");
    providerPropertySet.add("other");
    providerPropertySet.add("personalaccesstoken");
    providerPropertySet.add("poolidletimeout");
    providerPropertySet.add("poolmaxsize");
    providerPropertySet.add("poolminsize");
    providerPropertySet.add("poolwaittime");
    providerPropertySet.add("proxyauthscheme");
    providerPropertySet.add("proxyautodetect");
    providerPropertySet.add("proxyexceptions");
    providerPropertySet.add("proxypassword");
    providerPropertySet.add("proxyport");
    providerPropertySet.add("proxyserver");
    providerPropertySet.add("proxyssltype");
    providerPropertySet.add("proxyuser");
    providerPropertySet.add("pseudocolumns");
    providerPropertySet.add("readonly");
    // rtk is listed so that a caller-supplied rtk passes the name check; the static runtimeKey is
    // applied separately and only when no non-empty rtk reached the settings.
    providerPropertySet.add("rtk");
    providerPropertySet.add("schema");
    providerPropertySet.add("sslservercert");
    providerPropertySet.add("tables");
    providerPropertySet.add("timeout");
    providerPropertySet.add("url");
    providerPropertySet.add("useconnectionpooling");
    providerPropertySet.add("user");
    providerPropertySet.add("userdefinedviews");
    providerPropertySet.add("verbosity");
    providerPropertySet.add("views");
    // The extra names are merged in here and kept in extraPropertyNames so they can be copied into
    // the settings further down.
    ArrayList<String> extraPropertyNames = getPropertyNames();
    // HashSet ignores duplicates, so a name appearing in both lists is harmless here.
    for (String property : extraPropertyNames) {
      providerPropertySet.add(property);
    }

    // Stays null unless a product prefix matches below. A non-null value makes every Properties
    // key go into props immediately, and it also makes the definitions loop copy every definition
    // instead of only the included ones.
    PropertyDefinitions provider = null;
    // Remains empty when the URL is just a bare driver prefix, for example jdbc:azuredevops: with
    // nothing after it. The long and short branches require extra text, so such a URL falls into
    // the product loop, matches no entry, and continues with an empty remainder as cache key and
    // parse input.
    String finalUrl = "";
    // Set only for the config: form of the long prefix; once the URL parameters have been copied
    // it forces driverconfigonly to true in props.
    boolean driverPrefix = false;
    // This branch must come before the plain long-prefix branch because the config form also
    // starts with the long prefix. In the other order, config: would stay inside finalUrl and
    // driverPrefix would never be set. The prefix test uses the lowercased URL but substring uses
    // the original, so parameter values keep their case.
    if (url.toLowerCase().startsWith("jdbc:cdata:azuredevops:config:")) {
      finalUrl = url.substring("jdbc:cdata:azuredevops:config:".length());
      driverPrefix = true;
    }
    else if (url.toLowerCase().startsWith("jdbc:cdata:azuredevops:") && url.length() > "jdbc:cdata:azuredevops:".length()) {
      finalUrl = url.substring("jdbc:cdata:azuredevops:".length());
    }
    else if (url.toLowerCase().startsWith("jdbc:azuredevops:") && url.length() > "jdbc:azuredevops:".length()) {
      finalUrl = url.substring("jdbc:azuredevops:".length());
    }
    else {
      String lurl = url.toLowerCase();
      // For each entry the short-prefix form is tested before the long one. The loop stops at the
      // first entry that matches, and that entry also chooses which product's definitions are
      // loaded.
      for (int i = 1; i < productPrefixes.length; i++) {
        String od = productPrefixes[i] + ":" + "jdbc:azuredevops:";
        String cd = productPrefixes[i] + ":" + "jdbc:cdata:azuredevops:";
        if (lurl.startsWith(od)) {
          finalUrl = url.substring(od.length());
          // These product definitions replace the generic jdbc set used below, and their non-null
          // value switches the Properties loop into copying every supplied key straight into
          // props.
          provider = ProductRegistry.getDefinitions(productPrefixes[i]);
          break;
        }
        else if (lurl.startsWith(cd)) {
          finalUrl = url.substring(cd.length());
          provider = ProductRegistry.getDefinitions(productPrefixes[i]);
          break;
        }
      }
    }
    // A remainder starting with novalidation: turns off name checking for both Properties and URL
    // keys, and this test is case-sensitive. The marker is stripped before the remainder is used
    // as cache key or parsed, so novalidation:Foo=1 continues as Foo=1, and foo is then written to
    // props unchecked.
    boolean validateFinalUrl = true;
    if (finalUrl.startsWith("novalidation:")) {
      validateFinalUrl = false;
      finalUrl = finalUrl.substring("novalidation:".length());
    }

    // caseInsensitiveProperties holds the caller's values under normalised keys. props is the
    // settings map handed to the connection manager. explicitProps records every explicitly
    // supplied key and value, whether from Properties or the URL, next to props.
    java.util.Properties caseInsensitiveProperties = new java.util.Properties();
    Hashtable<String, Object> props = new Hashtable<String, Object>();
    Hashtable<String, Object> explicitProps = new Hashtable<String, Object>();
    // Properties are read only when ConnectionManager.getInstance().get(finalUrl) returns null.
    // When it returns an entry, no Properties key is checked or copied, caseInsensitiveProperties
    // stays empty for the handler, and props holds only URL parameters plus any rtk fallback and
    // the config flag.
    if (ConnectionManager.getInstance().get(finalUrl) == null) {
      // Each key is cast to String, so Properties must use String keys. Values may be any object;
      // InputStream values survive as streams through putPropertyValue and putConfigProperty.
      for (Object key : indicatedProperties.keySet()) {
        String k = (String) key;
        // Normalisation example: Auth Scheme and AUTH_SCHEME both become authscheme. A key that
        // starts with _persist_ after spaces are removed and letters lowercased keeps its
        // underscores and skips the name check; for example _Persist_Token becomes _persist_token.
        k = k.replace(" ", "").toLowerCase();
        if (!k.startsWith("_persist_")) {
          k = k.replace("_", "");
          if (validateFinalUrl) {
            checkInvalidPropertyName(providerPropertySet, k.toLowerCase());
          }
        }
        // Both maps receive the same value under the normalised key. If two original keys
        // normalise to the same name, such as Proxy Port and proxyport, the one the key set yields
        // last wins, and Properties iteration order is not defined.
        caseInsensitiveProperties.put(k, indicatedProperties.get(key));
        explicitProps.put(k, indicatedProperties.get(key));
        // Only with product definitions does every supplied key, including keys no definition
        // names, go into props right away. In the generic case props receives only the names the
        // definitions loop and the extra-names loop copy below.
        if (provider != null) {
          putPropertyValue(props, k, caseInsensitiveProperties.get(k));
        }
      }

      // productDefinitions is true only when a product prefix supplied the definitions. With the
      // generic "jdbc" set, definitions not marked as included are skipped. A product set, by
      // contrast, copies every definition.
      boolean productDefinitions = true;
      if (provider == null) {
        provider = ProductRegistry.getDefinitions("jdbc");
        productDefinitions = false;
      }
      // Without a generic definition set the method stops here with a plain SQLException. This
      // happens outside the try block, before the URL is resolved or parsed.
      if (provider == null) {
        throw new SQLException("No property definitions found for product: jdbc");
      }
      // Column 0 is used as the option name and column 3 as its default value, the same columns
      // getPropertyInfos reports as name and value. Each copied option therefore takes the
      // caller's value when given and the definition's default otherwise.
      while (provider.next()) {
        boolean notIncluded = !provider.isIncluded();
        if (!productDefinitions && notIncluded) {
          continue;
        }
        // Example: a definition named Timeout with default 60 writes timeout=60, but if the caller
        // passed timeout=30 it writes 30 instead. If a definition's default is null and the caller
        // gave nothing, no timeout key is written at all.
        putConfigProperty(props, provider.getValue(0), caseInsensitiveProperties, provider.getValue(0).toLowerCase(), provider.getValue(3));
      }
      // Unique Properties
      for (String property : extraPropertyNames) {
        // Extra names carry no default, so this loop only copies keys the caller actually
        // supplied; a caller who omits fetchsize leaves props without a fetchsize entry.
        putConfigProperty(props, property, caseInsensitiveProperties, property.toLowerCase(), null);
      }
    }

    Hashtable<String, String> urlParams = null;
    try {
      // URL parameters are written after the Properties. For a key given both ways, the URL value
      // wins in both props and explicitProps. Values are trimmed, while Properties values are stored
      // untrimmed.
      String resolvedUrl = ConnectionUtil.resolveUrl(finalUrl);
      // The parser's result is a Hashtable, which cannot contain null keys or values, so every
      // parameter below has a non-null string to trim.
      urlParams = ProcedureParser.parse(resolvedUrl);
      Enumeration<String> keys = urlParams.keys();
      while (keys.hasMoreElements()) {
        String k = keys.nextElement();
        // The value is trimmed before the key is normalised, so Proxy Port= 8080 ends up as
        // proxyport=8080; inner spaces in the value are kept.
        String v = urlParams.get(k).trim();
        k = k.replace(" ", "").toLowerCase();
        if (!k.startsWith("_persist_")) {
          k = k.replace("_", "");
          if (validateFinalUrl) {
            checkInvalidPropertyName(providerPropertySet, k.toLowerCase());
          }
        }
        // URL keys are not filtered through the definitions, so any URL parameter that passes the
        // name check reaches the settings. In generic mode a Properties key only reaches them if a
        // definition or the extra-names list names it.
        props.put(k, v);
        explicitProps.put(k, v);
      }

      // Example: with runtimeKey set to K, a URL without rtk gets rtk=K, and a URL with rtk=
      // (empty after trimming) also gets K. A URL with rtk=X keeps X.
      if (runtimeKey != null && (props.get("rtk") == null || props.get("rtk").toString().isEmpty()))
        props.put("rtk", runtimeKey);
      // Written after the URL parameters, so a config-prefixed URL always ends with
      // driverconfigonly=true, even if the URL itself set driverconfigonly=false.
      if (driverPrefix) {
        props.put("DriverConfigOnly".toLowerCase(), "true");
      }
      // resolvedUrl, the resolved form, is what gets passed on here, not finalUrl. The earlier cache
      // check used finalUrl, so the two keys can differ when resolveUrl rewrites the text.
      ConnectionSettings settings = (ConnectionSettings) ConnectionManager.getInstance().create("JDBC Driver", resolvedUrl, props, explicitProps);

      // The connection is built from the settings alone. The handler then receives this driver and
      // the normalised caller Properties, which are empty when the Properties step was skipped for
      // an existing ConnectionManager entry.
      AzureDevOpsConnection connection = new AzureDevOpsConnection(settings);
      ConnectionHandler handler = (ConnectionHandler) ConnectionUtil.getHandler(connection);
      handler.setDriver(this, caseInsensitiveProperties);
      // The handler keeps the original URL, prefixes and any novalidation: marker included, not
      // the stripped remainder.
      handler.setUrl(url);
      return connection;
    }
    catch (Exception e) {
      // Covers resolving, parsing, settings creation and connection construction; errors from the
      // Properties loop or the definitions lookup above never pass through here.
      throw ConnectionUtil.toSQLException(e);
    }
  }

  /**
   * The major version reported to JDBC callers is the literal 26, and the minor version below is
   * 0; nothing else in this class derives them.
   */
  public int getMajorVersion() {
    return 26;
  }

  public int getMinorVersion() {
    return 0;
  }

  /**
   * Lists the options for a URL without connecting. For a product-prefixed URL it returns that
   * product's definitions straight away. Any other URL gets the fixed table below, where each
   * entry takes its value from the matching URL parameter if there is one, else from info under
   * the lowercase key, else from the listed default. URL parameters that match no table entry are
   * dropped, and the returned array keeps the table's order.
   */
  @Override
  public java.sql.DriverPropertyInfo[] getPropertyInfo(String url, java.util.Properties info) throws java.sql.SQLException {
    // With info replaced by an empty Properties, every entry falls back to its listed default
    // unless the URL supplies a value.
    if (info == null)
    { info = new java.util.Properties(); }


    String finalUrl = "";
    // Only the long and short prefixes are stripped here; the rest of the URL goes to the parser
    // unchanged.
    if (url.toLowerCase().startsWith("jdbc:cdata:azuredevops:") && url.length() > "jdbc:cdata:azuredevops:".length()) {
      finalUrl = url.substring("jdbc:cdata:azuredevops:".length());
    }
    else if (url.toLowerCase().startsWith("jdbc:azuredevops:") && url.length() > "jdbc:azuredevops:".length()) {
      finalUrl = url.substring("jdbc:azuredevops:".length());
    }
    else {
      String lurl = url.toLowerCase();
      for (int i = 1; i < productPrefixes.length; i++) {
        String od = productPrefixes[i] + ":" + "jdbc:azuredevops:";
        String cd = productPrefixes[i] + ":" + "jdbc:cdata:azuredevops:";
        // Returns as soon as a product prefix matches, so for these URLs info and any URL
        // parameters play no part and the definitions alone decide the result.
        if (lurl.startsWith(od) || lurl.startsWith(cd)) {
          return getPropertyInfos(ProductRegistry.getDefinitions(productPrefixes[i]));
        }
      }
    }

    // Starts empty, so when the URL is not parsed, sortedProps stays empty and every table entry
    // takes its value from info or its default.
    Hashtable<String, String> vals = new Hashtable<String, String>();
    if (url != null && (url.startsWith("jdbc:azuredevops:") || url.startsWith("jdbc:cdata:azuredevops:"))) {
      try {
        // Parse failures are converted with the same helper connect uses, so a malformed URL makes
        // getPropertyInfo throw instead of returning a partial list.
        vals = ProcedureParser.parse(ConnectionUtil.resolveUrl(finalUrl));
      }
      catch (Exception e) {
        throw ConnectionUtil.toSQLException(e);
      }
    }

    // Despite the name this Hashtable keeps no order. It only maps normalised names to entries
    // created from URL values, which the matching blocks below then complete.
    Hashtable<String, ConnectionProperty> sortedProps = new Hashtable<String, ConnectionProperty>();
    Enumeration<String> keys = vals.keys();
    while (keys.hasMoreElements()) {
      String k = keys.nextElement();
      String v = vals.get(k).trim();
      // Keys are stored with spaces removed and in lowercase, as the lookups below use them.
      // Entries created from URL values start with no description or choices, and the matching
      // block fills those in.
      sortedProps.put(k.replace(" ", "").toLowerCase(), new ConnectionProperty(k, v, false, null, null));
    }

    // General Connection Properties
    List<ConnectionProperty> propsList = new ArrayList<ConnectionProperty>();
    {
      String group = "";
      String category = "";
      String subcategory = "";

      // Every block below repeats one pattern. It derives the lowercase key, and if the URL
      // supplied that key it reuses the URL's entry, keeping its value but replacing name,
      // description, required flag and choices. Otherwise it creates a new entry from info's value
      // or the default. Each entry is appended to propsList in table order.
      ConnectionProperty connectionProperty = null;
      String tempName = "AuthScheme";
      // info is consulted only under the lowercase key, so callers must pass lowercase keys:
      // authscheme=Basic is seen, AuthScheme=Basic is not. getProperty also treats a non-String
      // value as absent and falls back to the default.
      String tempValue = info.getProperty("authscheme", "AzureAD").toString();
      String tempDescription = "The type of authentication to use when connecting to Azure DevOps. Azure DevOps OnPremise connections support only Basic authentication.";
      // Comma splitting gives two choices here. A one-element result means free text and becomes
      // null below: AzureAD,Basic gives [AzureAD, Basic], while the empty string gives [""] of
      // length 1 and therefore null choices.
      String[] tempChoices = "AzureAD,Basic".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        // The display name is reset to the canonical spelling, so a URL key written as Auth Scheme
        // or AUTHSCHEME is reported as AuthScheme.
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        // New entries never carry a null value, because getProperty with a default returns that
        // default when info has no String value for the key.
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Marked required with free-text choices. With no URL or info value the entry is still
      // reported, with an empty value and required set to true.
      tempName = "Organization";
      tempValue = info.getProperty("organization", "").toString();
      tempDescription = "The name of the Organization or Collection, depending upon the value of AzureDevOpsEdition .";
      tempChoices = "".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Also required and free text; its empty default means a caller sees a required entry with
      // no value until one is supplied.
      tempName = "PersonalAccessToken";
      tempValue = info.getProperty("personalaccesstoken", "").toString();
      tempDescription = "The personal access token used for accessing the data in your organization.";
      tempChoices = "".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // The default and both choices contain a space, which is why the list splits only on commas.
      // A URL value for this key has been trimmed but keeps inner spaces.
      tempName = "AzureDevOpsEdition";
      tempValue = info.getProperty("azuredevopsedition", "AzureDevOps Online").toString();
      tempDescription = "The edition of AzureDevOps being used. Set either [AzureDevOps Online] or [AzureDevOps OnPremise].";
      tempChoices = "AzureDevOps Online,AzureDevOps OnPremise".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Not required, unlike the neighbouring entries. Its key url is also one of the names
      // connect accepts during name validation.
      tempName = "URL";
      tempValue = info.getProperty("url", "").toString();
      tempDescription = "The Public URL of the Azure DevOps OnPremise Instance; for example, http://localhost/defaultcollection.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // This entry is the one the final conversion loop reports under the name User followed by a
      // space.
      tempName = "User";
      tempValue = info.getProperty("user", "").toString();
      tempDescription = "The Azure DevOps user account used to authenticate.";
      tempChoices = "".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Authentication
    {
      // The default is 7.1 with four listed choices. Choices are only attached to the entry, never
      // checked, so a URL value outside them is reported exactly as given.
      ConnectionProperty connectionProperty = null;
      String tempName = "AzureDevOpsServiceAPI";
      String tempValue = info.getProperty("azuredevopsserviceapi", "7.1").toString();
      String tempDescription = "The REST API version to use. Valid values are 7.2, 7.1, 6.0, and 5.1.";
      String[] tempChoices = "7.2,7.1,6.0,5.1".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Required with free text and an empty default, so it appears as required whether or not the
      // selected AuthScheme would use it.
      tempName = "AzureTenant";
      tempValue = info.getProperty("azuretenant", "").toString();
      tempDescription = "Identifies the Azure DevOps tenant being used to access data. Accepts either the tenant's domain name (for example, contoso.onmicrosoft.com ) or its directory (tenant) ID.";
      tempChoices = "".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "AzureEnvironment";
      // Four choices with GLOBAL as default; like every entry here, the value comes from the URL
      // first, then info, then this default.
      tempValue = info.getProperty("azureenvironment", "GLOBAL").toString();
      tempDescription = "Specifies the Azure network environment to which you will connect. Must be the same network to which your Azure account was added.";
      tempChoices = "GLOBAL,CHINA,USGOVT,USGOVTDOD".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Three choices with OFF as default, taken from info only under the key initiateoauth.
      tempName = "InitiateOAuth";
      tempValue = info.getProperty("initiateoauth", "OFF").toString();
      tempDescription = "Specifies the process for obtaining or refreshing the OAuth access token, which maintains user access while an authenticated, authorized user is working.";
      tempChoices = "OFF,REFRESH,GETANDREFRESH".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthClientId";
      tempValue = info.getProperty("oauthclientid", "").toString();
      tempDescription = "Specifies the client ID (also known as the consumer key) assigned to your custom OAuth application. This ID is required to identify the application to the OAuth authorization server during authentication.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthClientSecret";
      tempValue = info.getProperty("oauthclientsecret", "").toString();
      tempDescription = "Specifies the client secret assigned to your custom OAuth application. This confidential value is used to authenticate the application to the OAuth authorization server. (Custom OAuth applications only.).";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      // Among the OAuth entries in this section it is the only one marked required; client ID,
      // secret, verifier, refresh token, expiry and timestamp are all optional.
      tempName = "OAuthAccessToken";
      tempValue = info.getProperty("oauthaccesstoken", "").toString();
      tempDescription = "Specifies the OAuth access token used to authenticate requests to the data source. This token is issued by the authorization server after a successful OAuth exchange.";
      tempChoices = "".split(",");
      tempRequired = true;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthSettingsLocation";
      // The doubled backslashes are Java escapes, so the default holds single backslashes. The
      // environment variable reference stays literal text; this method never expands it.
      tempValue = info.getProperty("oauthsettingslocation", "%APPDATA%\\CData\\AzureDevOps Data Provider\\OAuthSettings.txt").toString();
      tempDescription = "Specifies the location of the settings file where OAuth values are saved.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CallbackURL";
      tempValue = info.getProperty("callbackurl", "").toString();
      tempDescription = "Identifies the URL users return to after authenticating to Azure DevOps via OAuth (Custom OAuth applications only).";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthVerifier";
      tempValue = info.getProperty("oauthverifier", "").toString();
      tempDescription = "Specifies a verifier code returned from the OAuthAuthorizationURL . Used when authenticating to OAuth on a headless server, where a browser can't be launched. Requires both OAuthSettingsLocation and OAuthVerifier to be set.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthRefreshToken";
      tempValue = info.getProperty("oauthrefreshtoken", "").toString();
      tempDescription = "Specifies the OAuth refresh token used to request a new access token after the original has expired.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthExpiresIn";
      tempValue = info.getProperty("oauthexpiresin", "").toString();
      tempDescription = "Specifies the duration in seconds, of an OAuth Access Token's lifetime. The token can be reissued to keep access alive as long as the user keeps working.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "OAuthTokenTimestamp";
      tempValue = info.getProperty("oauthtokentimestamp", "").toString();
      tempDescription = "Displays a Unix epoch timestamp in milliseconds that shows how long ago the current access token was created.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "SSLServerCert";
      tempValue = info.getProperty("sslservercert", "").toString();
      tempDescription = "Specifies the certificate to be accepted from the server when connecting using TLS/SSL.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Firewall
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "FirewallAutoDetect";
      // The default is the text False. Boolean options in this table are passed as strings with an
      // empty choice list, so their choices are reported as null.
      String tempValue = info.getProperty("firewallautodetect", "False").toString();
      String tempDescription = "TBD.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "FirewallType";
      tempValue = info.getProperty("firewalltype", "NONE").toString();
      tempDescription = "Specifies the protocol the provider uses to tunnel traffic through a proxy-based firewall.";
      // Four choices with NONE as default; the choices array is created fresh on every call.
      tempChoices = "NONE,TUNNEL,SOCKS4,SOCKS5".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "FirewallServer";
      tempValue = info.getProperty("firewallserver", "").toString();
      tempDescription = "Identifies the IP address, DNS name, or host name of a proxy used to traverse a firewall and relay user queries to network resources.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "FirewallPort";
      // The port default is the text 0; numbers in this table are never parsed or range-checked
      // here.
      tempValue = info.getProperty("firewallport", "0").toString();
      tempDescription = "Specifies the TCP port to be used for a proxy-based firewall.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "FirewallUser";
      tempValue = info.getProperty("firewalluser", "").toString();
      tempDescription = "Identifies the user ID of the account authenticating to a proxy-based firewall.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "FirewallPassword";
      tempValue = info.getProperty("firewallpassword", "").toString();
      tempDescription = "Specifies the password of the user account authenticating to a proxy-based firewall.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Proxy
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "ProxyAutoDetect";
      // Same boolean-as-text pattern as FirewallAutoDetect, with default False and null choices.
      String tempValue = info.getProperty("proxyautodetect", "False").toString();
      String tempDescription = "Specifies whether the provider checks your system proxy settings for existing proxy server configurations, rather than using a manually specified proxy server.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyServer";
      tempValue = info.getProperty("proxyserver", "").toString();
      tempDescription = "Identifies the hostname or IP address of the proxy server through which you want to route HTTP traffic.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyPort";
      // Defaults to the text 80; a URL value such as ProxyPort=8080 replaces it after trimming.
      tempValue = info.getProperty("proxyport", "80").toString();
      tempDescription = "Identifies the TCP port on your specified proxy server that has been reserved for routing HTTP traffic to and from the client.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyAuthScheme";
      tempValue = info.getProperty("proxyauthscheme", "BASIC").toString();
      tempDescription = "Specifies the authentication method the provider uses when authenticating to the proxy server specified in the ProxyServer connection property.";
      // Five choices with BASIC as default; the order of the choices array follows the comma list.
      tempChoices = "BASIC,DIGEST,NONE,NEGOTIATE,NTLM".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyUser";
      tempValue = info.getProperty("proxyuser", "").toString();
      tempDescription = "Provides the username of a user account registered with the proxy server specified in the ProxyServer connection property.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyPassword";
      tempValue = info.getProperty("proxypassword", "").toString();
      tempDescription = "Specifies the password of the user specified in the ProxyUser connection property.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxySSLType";
      tempValue = info.getProperty("proxyssltype", "AUTO").toString();
      tempDescription = "Specifies the SSL type to use when connecting to the proxy server specified in the ProxyServer connection property.";
      // Four choices with AUTO as default.
      tempChoices = "AUTO,ALWAYS,NEVER,TUNNEL".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ProxyExceptions";
      tempValue = info.getProperty("proxyexceptions", "").toString();
      tempDescription = "Specifies a semicolon-separated list of destination hostnames or IPs that are exempt from connecting through the proxy server set in the ProxyServer connection property.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Logging
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "Logfile";
      // An empty default means the entry is reported with an empty string value, not null.
      String tempValue = info.getProperty("logfile", "").toString();
      String tempDescription = "Specifies the file path to the log file where the provider records its activities, such as authentication, query execution, and connection details.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Verbosity";
      // The default is 1; the range given in the description is not enforced by this method.
      tempValue = info.getProperty("verbosity", "1").toString();
      tempDescription = "Specifies the verbosity level of the log file, which controls the amount of detail logged. Supported values range from 1 to 5.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "LogModules";
      tempValue = info.getProperty("logmodules", "").toString();
      tempDescription = "Specifies the core modules to include in the log file. Use a semicolon-separated list of module names. By default, all modules are logged.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "MaxLogFileSize";
      // The default 100MB is reported as text; no size parsing happens here.
      tempValue = info.getProperty("maxlogfilesize", "100MB").toString();
      tempDescription = "Specifies the maximum size of a single log file in bytes. For example, '10 MB'. When the file reaches the limit, the provider creates a new log file with the date and time appended to the name.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "MaxLogFileCount";
      // The default -1 is plain text; this method does not interpret negative values.
      tempValue = info.getProperty("maxlogfilecount", "-1").toString();
      tempDescription = "Specifies the maximum number of log files the provider retains. When the limit is reached, the oldest log file is deleted to make space for a new one.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Schema
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "Location";
      // As with OAuthSettingsLocation, the backslashes are Java escapes and the environment
      // variable reference stays unexpanded.
      String tempValue = info.getProperty("location", "%APPDATA%\\CData\\AzureDevOps Data Provider\\Schema").toString();
      String tempDescription = "Specifies the location of a directory containing schema files that define tables, views, and stored procedures. Depending on your service's requirements, this may be expressed as either an absolute path or a relative path.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "BrowsableSchemas";
      tempValue = info.getProperty("browsableschemas", "").toString();
      tempDescription = "Optional setting that restricts the schemas reported to a subset of all available schemas. For example, BrowsableSchemas=SchemaA,SchemaB,SchemaC .";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Tables";
      tempValue = info.getProperty("tables", "").toString();
      tempDescription = "Optional setting that restricts the tables reported to a subset of all available tables. For example, Tables=TableA,TableB,TableC .";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Views";
      tempValue = info.getProperty("views", "").toString();
      tempDescription = "Optional setting that restricts the views reported to a subset of the available tables. For example, Views=ViewA,ViewB,ViewC .";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Schema";
      // Both schema and catalog are also among the names connect accepts, so values reported here
      // can be passed back unchanged in a connection URL.
      tempValue = info.getProperty("schema", "").toString();
      tempDescription = "Specify this property to connect with a particular schema.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Catalog";
      tempValue = info.getProperty("catalog", "").toString();
      tempDescription = "Specify this property to connect with a particular catalog.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Caching
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "AutoCache";
      // Caching options mostly use text booleans defaulting to False with null choices;
      // CacheTolerance below defaults to 600.
      String tempValue = info.getProperty("autocache", "False").toString();
      String tempDescription = "Specifies whether the content of tables targeted by SELECT queries is automatically cached to the specified cache database.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CacheDriver";
      tempValue = info.getProperty("cachedriver", "").toString();
      tempDescription = "The driver class of a JDBC driver. The specified driver is used to connect to the target database for all caching operations.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CacheConnection";
      tempValue = info.getProperty("cacheconnection", "").toString();
      tempDescription = "Specifies the connection string for the specified cache database.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CacheLocation";
      // Another literal path default with an unexpanded environment variable reference.
      tempValue = info.getProperty("cachelocation", "%APPDATA%\\CData\\AzureDevOps Data Provider").toString();
      tempDescription = "Specifies the path to the cache when caching to a file.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CacheTolerance";
      // The default 600 is text; the relationship to AutoCache stated in the description is not
      // checked here.
      tempValue = info.getProperty("cachetolerance", "600").toString();
      tempDescription = "Notes the tolerance, in seconds, for stale data in the specified cache database. Requires AutoCache to be set to True.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Offline";
      tempValue = info.getProperty("offline", "False").toString();
      tempDescription = "Gets the data from the specified cache database instead of live Azure DevOps data.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "CacheMetadata";
      tempValue = info.getProperty("cachemetadata", "False").toString();
      tempDescription = "Determines whether the provider caches table metadata to a file-based cache database.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Miscellaneous
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "ApplyTransformations";
      String tempValue = info.getProperty("applytransformations", "All").toString();
      String tempDescription = "A comma separated list of supported Apply transformations. To indicate none, set to 'off'. This disables auto detect.";
      // Three choices with All as default. A comma-separated value such as Off,Aggregate from the
      // URL is kept whole as one value.
      String[] tempChoices = "All,Off,Aggregate".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "BatchSize";
      tempValue = info.getProperty("batchsize", "0").toString();
      tempDescription = "Specifies the maximum number of rows included in each batch submitted during batch operations.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ConnectionLifeTime";
      tempValue = info.getProperty("connectionlifetime", "0").toString();
      tempDescription = "Specifies the maximum lifetime of a connection in seconds. When the specified time elapses, the provider closes the connection.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "ConnectOnOpen";
      tempValue = info.getProperty("connectonopen", "False").toString();
      tempDescription = "Specifies whether the provider establishes a connection to Azure DevOps immediately upon opening the connection. Set ConnectOnOpen to True if immediate connectivity verification is necessary.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "IncludeCustomFields";
      // This default is the lowercase text true, while other boolean defaults in the table use
      // False; values are reported exactly as written.
      tempValue = info.getProperty("includecustomfields", "true").toString();
      tempDescription = "A boolean indicating if you would like to include custom fields in the column listing.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "MaxRows";
      // The default -1 is text, like MaxLogFileCount.
      tempValue = info.getProperty("maxrows", "-1").toString();
      tempDescription = "Specifies the maximum number of rows returned for queries that do not include either aggregation or GROUP BY.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "Other";
      tempValue = info.getProperty("other", "").toString();
      tempDescription = "Specifies advanced connection properties for specialized scenarios. Use this property only under the guidance of our Support team to address specific issues.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Pooling
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "PoolIdleTimeout";
      // Pool defaults here are 60, 100, 1 and 60 as text; none of them are compared with each
      // other in this method.
      String tempValue = info.getProperty("poolidletimeout", "60").toString();
      String tempDescription = "Specifies the maximum idle time, in seconds, that a connection can remain in the pool before being closed.  Requires UseConnectionPooling=True.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "PoolMaxSize";
      tempValue = info.getProperty("poolmaxsize", "100").toString();
      tempDescription = "Specifies the maximum number of connections allowed in the connection pool.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "PoolMinSize";
      tempValue = info.getProperty("poolminsize", "1").toString();
      tempDescription = "Specifies the minimum number of connections to be maintained in the connection pool at all times.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
      tempName = "PoolWaitTime";
      tempValue = info.getProperty("poolwaittime", "60").toString();
      tempDescription = "Specifies the maximum number of seconds a connection request waits for an available connection in the pool. If the wait exceeds this time, an error is returned.";
      tempChoices = "".split(",");
      tempRequired = false;
      key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    {
      ConnectionProperty connectionProperty = null;
      String tempName = "PseudoColumns";
      String tempValue = info.getProperty("pseudocolumns", "").toString();
      String tempDescription = "Specifies the pseudocolumns to expose as table columns, expressed as a string in the format 'TableName=ColumnName;TableName=ColumnName'.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    {
      ConnectionProperty connectionProperty = null;
      String tempName = "Readonly";
      // The default is lowercase false, reported as written.
      String tempValue = info.getProperty("readonly", "false").toString();
      String tempDescription = "Toggles read-only access to Azure DevOps from the provider.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // RuntimeKey
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "RTK";
      // Reports only an rtk from the URL or info. The static runtimeKey that connect may fall back
      // to is not consulted here.
      String tempValue = info.getProperty("rtk", "").toString();
      String tempDescription = "Specifies the runtime key for licensing the provider. If unset or invalid, the provider defaults to the standard licensing method. This property is only required in environments where the standard licensing method is unsupported or requires a runtime key.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // Timeouts
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "Timeout";
      // Default 60 as text; like every option in this table, it is reported but not applied by
      // this method.
      String tempValue = info.getProperty("timeout", "60").toString();
      String tempDescription = "Specifies the maximum time, in seconds, that the provider waits for a server response before throwing a timeout error.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    {
      ConnectionProperty connectionProperty = null;
      String tempName = "UseConnectionPooling";
      // Default False; the pool entries above are listed whatever this value is.
      String tempValue = info.getProperty("useconnectionpooling", "False").toString();
      String tempDescription = "Enables the connection pooling feature, which allows the provider to reuse existing connections instead of creating new ones for each request.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }

    // UserViews
    {
      ConnectionProperty connectionProperty = null;
      String tempName = "UserDefinedViews";
      String tempValue = info.getProperty("userdefinedviews", "").toString();
      String tempDescription = "Specifies a filepath to a JSON configuration file that defines custom views. The provider automatically detects and uses the views specified in this file.";
      String[] tempChoices = "".split(",");
      boolean tempRequired = false;
      String key = tempName.toLowerCase();
      if ( sortedProps.containsKey(key) ) {
        connectionProperty = sortedProps.get(key);
        connectionProperty.description = tempDescription;
        connectionProperty.name = tempName;
        connectionProperty.required = tempRequired;
        connectionProperty.choices = tempChoices.length == 1 ? null : tempChoices;
      } else {
        connectionProperty = new ConnectionProperty(tempName, tempValue, tempRequired, tempDescription, tempChoices.length == 1 ? null : tempChoices);
      }
      propsList.add(connectionProperty);
    }
    // Converts the entries in table order into DriverPropertyInfo objects.
    List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();
    for (int i = 0; i < propsList.size(); i++) {
      ConnectionProperty prop = propsList.get(i);
      String k = prop.name;
      // The comparison ignores case. In this table only the User entry takes this branch, so
      // callers looking the entry up by exact name must include the trailing space.
      if (k.equalsIgnoreCase("user")) {
        k += " "; // User and Password names get a trailing space
      }
      else if (k.equalsIgnoreCase("password")) {
        k += " ";
      }
      dpis.add(createPropertyInfo(k, prop.value, prop.required, prop.description, prop.choices));
    }

    // A zero-length array argument makes toArray allocate a correctly sized array, so each call
    // returns a new array.
    return dpis.toArray(new DriverPropertyInfo[0]);
  }

  /**
   * Reads definition rows until next() returns false, using column 0 as name, 3 as value, 4 as
   * comma-separated choices, 5 as description and 6 as the required flag in text form. Choices
   * become an array only when they contain a comma: A,B gives [A, B], while a lone A or an empty
   * string gives null. required is true only for the text true, in any case.
   */
  private DriverPropertyInfo[] getPropertyInfos(PropertyDefinitions provider) {
    List<DriverPropertyInfo> dpis = new ArrayList<DriverPropertyInfo>();
    while (provider.next()) {
      String choices = provider.getValue(4);
      dpis.add(createPropertyInfo(provider.getValue(0), provider.getValue(3), provider.getValue(6).equalsIgnoreCase("true"), provider.getValue(5), choices.indexOf(",") > -1 ? choices.split(",") : null));
    }
    return dpis.toArray(new DriverPropertyInfo[dpis.size()]);
  }

  /**
   * Copies one option from the normalised caller Properties into props under lowerCaseName.
   * Streams are copied as they are, other values as strings, and the default is used only when the
   * caller supplied nothing. Both the lookup and the stored key use lowerCaseName.
   */
  private static void putConfigProperty(Hashtable<String, Object> props, String key, java.util.Properties caseInsensitiveProperties, String lowerCaseName, String defaultPropertyValue) {
    Object value = caseInsensitiveProperties.get(lowerCaseName);
    // CustomizedLog is copied only when supplied, never defaulted, and keeps its original object
    // type instead of being converted to a string.
    if (StringUtil.equalsIgnoreCase("CustomizedLog", lowerCaseName)) {
      if (caseInsensitiveProperties.containsKey(lowerCaseName)) {
        props.put(lowerCaseName, value);
      }
      return;
    }
    // An InputStream is stored as the object itself, since converting it with toString would
    // replace the stream with a text form.
    if (value instanceof java.io.InputStream) {
      props.put(lowerCaseName, value);
    }
    else if (caseInsensitiveProperties.containsKey(lowerCaseName)) {
      props.put(lowerCaseName, value.toString());
    }else if(defaultPropertyValue!=null) {
    	props.put(lowerCaseName,defaultPropertyValue);
    }
  }

  /**
   * Stores a caller value under the given key, streams unchanged and anything else as its string
   * form. connect uses it only for product-prefixed URLs, before the definitions pass. value must
   * not be null, which holds for values read from Properties.
   */
  private static void putPropertyValue(Hashtable<String, Object> props, String key, Object value) {
    if (value instanceof java.io.InputStream) {
      props.put(key, value);
    }
    else {
      props.put(key, value.toString());
    }
  }

  /**
   * Builds the entry with a null value first and then fills value, required, description and
   * choices. A null default stays null, and the vals array is stored by reference, not copied.
   */
  private DriverPropertyInfo createPropertyInfo(String k, String defValue, boolean required, String desc, String[] vals) {
    DriverPropertyInfo dpi = new DriverPropertyInfo(k, null);
    dpi.value = defValue != null ? defValue.toString() : null;
    dpi.required = required;
    dpi.description = desc;
    dpi.choices = vals;
    return dpi;
  }

  /**
   * Returns a fixed false, so this driver never claims full JDBC compliance to callers that check.
   */
  public boolean jdbcCompliant() {
    return false;
  }

  /**
   * Always throws, so callers cannot obtain a java.util.logging parent logger from this driver.
   */
  public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("Not supported yet.");
  }

  /**
   * Mutable holder for one getPropertyInfo entry. Its fields are public so the matching blocks can
   * overwrite the name, description, required flag and choices of an entry built from a URL value
   * while keeping that value. As a non-static inner class, each instance also refers to the
   * enclosing driver.
   */
  class ConnectionProperty {

    public String name;
    /**
     * Holds the URL value, info's value or the listed default; getPropertyInfo never changes it
     * after construction.
     */
    public String value;
    public boolean required;
    public String description;
    /**
     * Null means free text; otherwise the allowed values as split from a comma list.
     */
    public String[] choices;

    public ConnectionProperty(String name, String value, boolean required, String description, String[] choices) {
      this.name = name;
      this.value = value;
      this.required = required;
      this.description = description;
      this.choices = choices;
    }
  }
}
