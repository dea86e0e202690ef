/*
 * Tests the JDBC driver through DriverManager: which URLs it claims, how URL text, Properties and
 * defaults merge, the refusal of unknown property names, the checks made when ConnectOnOpen is
 * set, and getPropertyInfo. Connections are unwrapped to ConnectionInfo to read the merged values.
 */
package LorraRex;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class DriverTest {
  /**
   * On-premise Basic settings aimed at port 1 on localhost, where no server is expected, so each
   * ConnectOnOpen case fails either on a settings check or on the request itself.
   */
  static final String ON_PREMISE = "jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;"
      + "URL=http://localhost:1/;Organization=Org;User=me;PersonalAccessToken=secret";

  static ConnectionInfo info(Connection c) throws SQLException {
    return c.unwrap(ConnectionInfo.class);
  }

  @Test
  void driverManagerFindsTheDriverForItsUrlsOnly() throws Exception {
    // The driver returns null from connect for a foreign URL, as JDBC expects, so DriverManager
    // can try other drivers.
    Driver d = DriverManager.getDriver("jdbc:azuredevops:Organization=x");
    assertTrue(d instanceof AzureDevOpsDriver);
    assertFalse(d.acceptsURL("jdbc:other:x"));
    assertFalse(d.acceptsURL(""));
    assertNull(d.connect("jdbc:other:x", new Properties()));
  }

  @Test
  void connectMergesUrlOverPropertiesOverDefaults() throws Exception {
    Properties p = new Properties();
    p.setProperty("Organization", "fromProps");
    p.setProperty("Personal Access_Token", "pat");
    p.setProperty("ProjectId", "p1");
    // URL values win over Properties, as Organization shows; names match ignoring case, spaces and
    // underscores, and values are trimmed, so Max_Rows = 5 becomes MaxRows 5. Names left unset get
    // defaults.
    try (Connection c = DriverManager.getConnection("jdbc:azuredevops:organization=fromUrl; Max_Rows = 5", p)) {
      ConnectionInfo ci = info(c);
      assertEquals("fromUrl", ci.getProperty("Organization"));
      assertEquals("pat", ci.getProperty("PersonalAccessToken"));
      assertEquals("p1", ci.getProperty("projectid"));
      assertEquals("5", ci.getProperty("MaxRows"));
      assertEquals("7.1", ci.getProperty("AzureDevOpsServiceAPI"));
      assertEquals("AzureAD", ci.getProperty("AuthScheme"));
      assertEquals("AzureDevOps Online", ci.getProperty("AzureDevOpsEdition"));
      // A name that is not a connection property has no value at all.
      assertNull(ci.getProperty("DriverConfigOnly"));
    }
  }

  @Test
  void unknownPropertyNamesAreRefusedUnlessValidationIsOff() throws Exception {
    // The message names the rejected property in lower case.
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:azuredevops:Bogus=1"));
    assertTrue(e.getMessage().contains("bogus"), e.getMessage());
    Properties p = new Properties();
    p.setProperty("AlsoBogus", "1");
    assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:azuredevops:", p));
    // The novalidation: prefix accepts unknown names, and a single-quoted value may contain the
    // semicolon separator.
    try (Connection c = DriverManager.getConnection("jdbc:azuredevops:novalidation:Bogus=1;Name='a;b'", p)) {
      assertEquals("1", info(c).getProperty("bogus"));
      assertEquals("a;b", info(c).getProperty("name"));
    }
  }

  @Test
  void connectOnOpenChecksTheConnectorSettings() throws Exception {
    // The error text holds the project listing URL, so the settings passed their checks and only
    // the request failed.
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true", "http://localhost:1/Org/_apis/projects?$top=1");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;AzureDevOpsServiceAPI=4.0",
        "Invalid AzureDevOpsServiceAPI connection String value. Supported values are 5.1, 6.0, 7.1, 7.2");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;AuthScheme=AzureAD", "On Premise Edition supports only Basic Auth Scheme.");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;Organization=", "Organization");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;URL=", "URL");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;User=", "user");
    assertConnectFails(ON_PREMISE + ";ConnectOnOpen=true;PersonalAccessToken=", "PersonalAccessToken");
    // Without an edition setting the online edition applies; Basic there needs a token, and the
    // default AzureAD scheme needs an OAuth token.
    assertConnectFails("jdbc:azuredevops:Organization=o;AuthScheme=Basic;ConnectOnOpen=true", "PersonalAccessToken");
    assertConnectFails("jdbc:azuredevops:Organization=o;ConnectOnOpen=true", "OAuthAccessToken");
    assertConnectFails("jdbc:azuredevops:Organization=o;ConnectOnOpen=true;OAuthAccessToken=t;AzureEnvironment=MARS", "AzureEnvironment");
  }

  static void assertConnectFails(String url, String message) {
    SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
    assertTrue(e.getMessage().contains(message), e.getMessage());
  }

  @Test
  void propertyInfoListsEveryPropertyWithUrlValues() throws Exception {
    Driver d = new AzureDevOpsDriver();
    Properties info = new Properties();
    info.setProperty("timeout", "30");
    // Each property is listed with its value from the URL, from info, or its default; the timeout
    // key in info matches Timeout regardless of case.
    DriverPropertyInfo[] props = d.getPropertyInfo("jdbc:azuredevops:Organization=MyOrg", info);
    DriverPropertyInfo org = find(props, "Organization");
    assertEquals("MyOrg", org.value);
    assertTrue(org.required);
    DriverPropertyInfo api = find(props, "AzureDevOpsServiceAPI");
    assertEquals("7.1", api.value);
    // Choices are listed newest version first while the default stays 7.1.
    assertArrayEquals(new String[]{"7.2", "7.1", "6.0", "5.1"}, api.choices);
    assertFalse(api.required);
    assertEquals("30", find(props, "Timeout").value);
    assertNull(find(props, "Location").choices);
    // The name is looked up with its trailing space because find compares names exactly.
    assertNotNull(find(props, "User ").description);
  }

  static DriverPropertyInfo find(DriverPropertyInfo[] props, String name) {
    for (DriverPropertyInfo p : props) {
      if (p.name.equals(name)) {
        return p;
      }
    }
    throw new AssertionError(name);
  }
}
