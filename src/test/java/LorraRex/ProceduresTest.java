/*
 * Exercises the stored procedures of the jdbc:azuredevops driver against a local HTTP server
 * seeded from JSON, with a fresh server and connection for each test. Each test runs EXEC
 * statements on the shared connection and then checks the effect in two ways: through SELECTs on
 * the same driver, and by reading the server's collections, stored files and recorded requests
 * directly. Some tests open extra connections with added options to see how tokens, API versions,
 * permissions and script folders change the outcome. The helpers row, exec and query turn results
 * into maps or lists, and query reuses the column helper of QueryEngineTest.
 */
package LorraRex;

import azuredevops.AzureDevOpsStandIn;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class ProceduresTest {
  static final String HEAD = "1111111111111111111111111111111111111111";
  /**
   * Both are replaced in every test by start and released by stop, so no state carries from one
   * test to the next.
   */
  AzureDevOpsStandIn server;
  Connection connection;

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the server pick a free port, which is read back through port(). Each JSON key is
    // the request path of a collection under organization org and project Alpha, so tables and
    // procedures of that project find these rows. The wrong-token checks below expect any other
    // token to be refused.
    server = AzureDevOpsStandIn.start(0, "me", "secret", "{\"org/_apis/projects\":[{\"id\":\"p-1\",\"name\":\"Alpha\"}],"
        + "\"org/Alpha/_apis/git/repositories\":[{\"id\":\"r-1\",\"name\":\"web\",\"project\":{\"id\":\"p-1\"}}],"
        + "\"org/Alpha/_apis/git/repositories/r-1/refs\":[{\"name\":\"refs/heads/main\",\"objectId\":\"" + HEAD + "\"}],"
        + "\"org/Alpha/_apis/git/repositories/r-1/pullrequests\":[{\"id\":3,\"pullRequestId\":3,\"title\":\"Old\",\"status\":\"active\",\"repository\":{\"id\":\"r-1\"}}],"
        + "\"org/Alpha/_apis/git/repositories/r-1/pullRequests/3/commits\":[{\"commitId\":\"c-1\",\"comment\":\"first\",\"author\":{\"name\":\"Ann\",\"date\":\"2026-01-02\"},\"url\":\"u-1\"}],"
        + "\"org/Alpha/_apis/pipelines\":[{\"id\":4,\"name\":\"ci\"}],"
        + "\"org/Alpha/_apis/testplan/plans\":[{\"id\":8,\"name\":\"Plan\",\"areaPath\":\"Alpha\"}],"
        + "\"org/_apis/graph/users\":[{\"id\":\"sk-1\",\"descriptor\":\"aad.sk1\"}],"
        + "\"org/Alpha/_apis/wit/fields\":[{\"name\":\"Title\",\"referenceName\":\"System.Title\"}]}");
    // Empty extra options give the plain connection that every helper below uses.
    connection = connect("");
  }

  /**
   * Options in more are appended after the fixed ones, so a repeated key such as
   * PersonalAccessToken comes later in the string. The refused push below expects that later value
   * to take effect. Catalog=Alpha lets unqualified tables such as TestPlans resolve in project
   * Alpha.
   */
  Connection connect(String more) throws SQLException {
    return DriverManager.getConnection("jdbc:azuredevops:AzureDevOpsEdition=AzureDevOps OnPremise;AuthScheme=Basic;URL=http://localhost:"
        + server.port() + "/;Organization=org;User=me;PersonalAccessToken=secret;Catalog=Alpha" + more);
  }

  /**
   * Closes the connection before stopping the server it talks to.
   */
  @AfterEach
  void stop() throws Exception {
    connection.close();
    server.stop();
  }

  /**
   * Advances one row and fails the test if there is none. It then keys each column by its label,
   * aliases included, in select-list order, and getString gives null for SQL nulls. Only one row
   * is read, so a second call on the same ResultSet reads the row that follows.
   */
  static Map<String, String> row(ResultSet rs) throws SQLException {
    assertTrue(rs.next());
    Map<String, String> row = new LinkedHashMap<>();
    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
      row.put(rs.getMetaData().getColumnLabel(i), rs.getString(i));
    }
    return row;
  }

  /**
   * Runs sql on the shared connection and returns just its first row, the usual shape of a
   * procedure's result.
   */
  Map<String, String> exec(String sql) throws SQLException {
    return row(connection.createStatement().executeQuery(sql));
  }

  /**
   * Collects one named column from every row, using the static helper of QueryEngineTest.
   */
  List<String> query(String sql, String column) throws SQLException {
    return QueryEngineTest.column(connection.createStatement().executeQuery(sql), column);
  }

  /**
   * One push carries two changes from the Changes#TEMP table. The test expects the branch to move
   * to the returned commit and the server to hold both changes in insert order. It also expects a
   * second push from the old HEAD, or one with a wrong token, to be refused with the service's TF
   * error texts.
   */
  @Test
  void pushChangesMovesTheBranchAndRefusesAStaleHead(@TempDir Path dir) throws Exception {
    // These bytes do not form valid UTF-8: a lone 0xff, 0xc3 followed by 'a', and a trailing 0x80.
    // Any pass through text decoding would alter them, so the base64 round trip at the end must
    // return them exactly.
    byte[] binary = {0, (byte) 0xff, (byte) 0xc3, 'a', (byte) 0x80};
    Files.write(dir.resolve("logo.bin"), binary);
    // The first change carries its content inline as raw text.
    connection.createStatement().executeUpdate("INSERT INTO Changes#TEMP (changeType, item_path, newContent_content, newContent_contentType) VALUES ('add', '/a.txt', 'hello', 'rawtext')");
    // The second change names a file through newContent_contentPath instead of giving inline
    // content. The procedure is expected to read that file and send it as base64encoded.
    connection.createStatement().executeUpdate("INSERT INTO Changes#TEMP (changeType, item_path, newContent_contentPath, newContent_contentType) VALUES ('add', '/logo.bin', '"
        + dir.resolve("logo.bin") + "', 'base64encoded')");
    // The push names HEAD as the branch's old object and refers to the temp table by its name in
    // @ChangesAggregate.
    Map<String, String> push = exec("EXEC PushChanges @ProjectId='Alpha', @RepositoryId='r-1', @BranchRefName='refs/heads/main', @OldObjectId='" + HEAD
        + "', @CommitComment='docs', @ChangesAggregate='Changes#TEMP'");
    // The new commit id has 40 characters, like HEAD, and the branch tip and the commit are the
    // same object.
    assertEquals(40, push.get("NewObjectId").length());
    assertEquals(push.get("NewObjectId"), push.get("CommitId"));
    assertNotNull(push.get("PushId"));
    // GitBranches now shows the branch at the new object, so the push changed server state and did
    // more than return a row.
    assertEquals(List.of(push.get("NewObjectId")), query("SELECT ObjectId FROM [Alpha].[web].GitBranches", "ObjectId"));
    // The server keeps each pushed change in this collection in the order the temp rows were
    // inserted: index 0 is a.txt and index 1 is logo.bin.
    List<Map<String, Object>> items = server.collection("org/Alpha/_apis/git/repositories/r-1/items");
    assertEquals("hello", ((Map<?, ?>) items.get(0).get("newContent")).get("content"));
    Map<?, ?> logo = (Map<?, ?>) items.get(1).get("newContent");
    assertArrayEquals(binary, Base64.getDecoder().decode((String) logo.get("content")));
    assertEquals("base64encoded", logo.get("contentType"));

    // HEAD is stale now because the first push moved the branch. The empty inline aggregate '[]'
    // keeps this call free of changes, so the stale old object id is what the refusal reports.
    SQLException stale = assertThrows(SQLException.class, () -> exec("EXEC PushChanges @ProjectId='Alpha', @RepositoryId='r-1', @BranchRefName='refs/heads/main', @OldObjectId='"
        + HEAD + "', @ChangesAggregate='[]'"));
    // The error text starts with the service's exception type and code TF401028.
    assertTrue(stale.getMessage().startsWith("Microsoft.TeamFoundation.Git.Server.GitReferenceStaleException, Microsoft.TeamFoundation.Git.Server: TF401028"), stale.getMessage());
    // This is the same URL with a wrong token appended last; the query must fail with TF400813 at
    // the end of its message.
    try (Connection c = connect(";PersonalAccessToken=wrong")) {
      SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXEC PushChanges @ProjectId='Alpha', @RepositoryId='r-1', "
          + "@BranchRefName='refs/heads/main', @OldObjectId='" + HEAD + "', @ChangesAggregate='[]'"));
      assertTrue(refused.getMessage().endsWith("TF400813: The user is not authorized to access this resource."), refused.getMessage());
    }
  }

  /**
   * Each procedure here changes a resource. The test confirms the change through the server's
   * collection or a SELECT on the matching table.
   */
  @Test
  void pipelinesPullRequestsAndTestPlansAreChangedByTheirProcedures() throws Exception {
    // A new run reports the state inProgress.
    Map<String, String> run = exec("EXEC RunPipeline @ProjectId='Alpha', @PipelineId='4', @RefName='refs/heads/main'");
    assertEquals("inProgress", run.get("State"));
    // A second run without @RefName must get a different Id, so each call creates a run instead of
    // returning the first one.
    assertNotEquals(run.get("Id"), exec("EXEC RunPipeline @ProjectId='Alpha', @PipelineId='4'").get("Id"));
    // The first run stored by the server holds the ref under resources.repositories.self.refName,
    // the nesting that the chain of casts walks.
    assertEquals("refs/heads/main", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) server.collection("org/Alpha/_apis/pipelines/4/runs").get(0)
        .get("resources")).get("repositories")).get("self"))).get("refName"));

    // One call changes both the title and the status. The PullRequests row then shows both, and
    // Map.of equality ignores column order.
    exec("EXEC ModifyPullRequest @ProjectId='Alpha', @RepositoryId='r-1', @PullRequestId='3', @Title='New', @Status='abandoned'");
    ResultSet rs = connection.createStatement().executeQuery("SELECT Title, Status FROM [Alpha].[web].PullRequests");
    assertEquals(Map.of("Title", "New", "Status", "abandoned"), row(rs));

    // Cloning plan 8 is expected to finish within the call, with State succeeded. The copy appears
    // after the original in TestPlans.
    Map<String, String> clone = exec("EXEC CloneOperations @ProjectId='Alpha', @SourcePlanId=8, @DestinationName='Plan copy'");
    assertEquals("succeeded", clone.get("State"));
    assertEquals(List.of("Plan", "Plan copy"), query("SELECT Name FROM TestPlans", "Name"));
  }

  /**
   * Compares a procedure that maps its records to fixed columns with ExecuteSPNoCallback, which
   * returns the service's record under the raw field names.
   */
  @Test
  void callbackProceduresGiveTheirRecords() throws Exception {
    Map<String, String> commit = exec("EXEC GetPullRequestCommits @ProjectId='Alpha', @RepositoryId='r-1', @PullRequestId='3'");
    // Columns come in this fixed order, and the nested author fields become AuthorName and
    // AuthorDate.
    assertEquals(List.of("CommitId", "Comment", "AuthorName", "AuthorDate", "Url"), new ArrayList<>(commit.keySet()));
    assertEquals(List.of("c-1", "first", "Ann", "2026-01-02", "u-1"), new ArrayList<>(commit.values()));
    // The same procedure run through ExecuteSPNoCallback keeps camel-case field names and joins
    // nested objects with an underscore, so author.name becomes author_name.
    Map<String, String> record = exec("EXEC ExecuteSPNoCallback @procedure='GetPullRequestCommits', @ProjectId='Alpha', @RepositoryId='r-1', @PullRequestId='3'");
    assertEquals("c-1", record.get("commitId"));
    assertEquals("Ann", record.get("author_name"));

    // AzureDevOpsServiceAPI selects the api-version sent with requests. GetDescriptor adds a
    // preview suffix to it, as the check on the last recorded request shows.
    try (Connection c = connect(";AzureDevOpsServiceAPI=7.2")) {
      assertEquals("aad.sk1", row(c.createStatement().executeQuery("EXEC GetDescriptor @storageKey='sk-1'")).get("Descriptor"));
      // Element 1 of a recorded request is its path together with its query string.
      assertTrue(server.requests.get(server.requests.size() - 1)[1].endsWith("api-version=7.2-preview.1"));
      // An unknown storage key reaches the caller as the server's 404 status and message.
      SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXEC GetDescriptor @storageKey='sk-9'"));
      assertEquals("404 Not Found: The subject of sk-9 was not found.", e.getMessage());
    }
    // An unknown procedure name fails with this message.
    SQLException e = assertThrows(SQLException.class, () -> exec("EXEC NoSuchProcedure @a=1"));
    assertEquals("The procedure NoSuchProcedure was not found.", e.getMessage());
  }

  /**
   * Runs the authorization-code sign-in against the local server. It gets the sign-in URL, takes
   * the code from its redirect, trades the code for tokens and refreshes them. It then uses the
   * access token, logs out, and checks that both the access token and the refresh token are
   * refused.
   */
  @Test
  void signInGivesTokensUntilLogout() throws Exception {
    // These properties point the sign-in and service base addresses at the local server. They are
    // JVM-wide, so the finally block clears them for later tests.
    System.setProperty("azure.login.url", "http://localhost:" + server.port());
    System.setProperty("azure.devops.url", "http://localhost:" + server.port());
    try (Connection c = DriverManager.getConnection("jdbc:azuredevops:AuthScheme=AzureAD;Organization=org;OAuthClientId=app;OAuthClientSecret=s;CallbackURL=http://localhost/cb")) {
      String url = row(c.createStatement().executeQuery("EXEC GetOAuthAuthorizationURL @State='x'")).get("URL");
      assertTrue(url.startsWith("http://localhost:" + server.port() + "/common/oauth2/v2.0/authorize?client_id=app&response_type=code"), url);
      // Redirects are not followed, so the Location header that carries the code can be read.
      HttpURLConnection signIn = (HttpURLConnection) new URL(url).openConnection();
      signIn.setInstanceFollowRedirects(false);
      // getHeaderField sends the request. The pattern keeps what lies between code= and the next &
      // or the end, so ...cb?code=abc&state=x gives abc.
      String code = signIn.getHeaderField("Location").replaceAll(".*code=([^&]+).*", "$1");

      Map<String, String> tokens = row(c.createStatement().executeQuery("EXEC GetOAuthAccessToken @Verifier='" + code + "'"));
      assertEquals("3600", tokens.get("ExpiresIn"));
      // A code works only once: the second exchange fails with AADSTS70000.
      SQLException reused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXEC GetOAuthAccessToken @Verifier='" + code + "'"));
      assertTrue(reused.getMessage().endsWith(": AADSTS70000: The code or refresh token is not valid or was used already."), reused.getMessage());
      // Refreshing must yield an access token different from the first one.
      Map<String, String> refreshed = row(c.createStatement().executeQuery("EXEC RefreshOAuthAccessToken @OAuthRefreshToken='" + tokens.get("OAuthRefreshToken") + "'"));
      assertNotEquals(tokens.get("OAuthAccessToken"), refreshed.get("OAuthAccessToken"));

      // This connection has only the refreshed token and no URL. It lists project Alpha, so the
      // token is accepted and the azure.devops.url property supplies the address.
      try (Connection signedIn = DriverManager.getConnection("jdbc:azuredevops:AuthScheme=AzureAD;Organization=org;OAuthAccessToken=" + refreshed.get("OAuthAccessToken"))) {
        assertEquals(List.of("Alpha"), QueryEngineTest.column(signedIn.createStatement().executeQuery("SELECT Id, Name FROM Projects"), "Name"));
        // Logs out at the sign-in base address. Afterwards the same connection's token gets 401
        // with TF400813.
        signedIn.createStatement().executeQuery("EXEC Logout @url='http://localhost:" + server.port() + "/common/oauth2/v2.0'");
        SQLException out = assertThrows(SQLException.class, () -> signedIn.createStatement().executeQuery("SELECT Id, Name FROM Projects"));
        assertTrue(out.getMessage().startsWith("401 Unauthorized: TF400813"), out.getMessage());
      }
      // Basic authentication with no URL option reaches the same seeded server through the
      // property, and Id shows p-1.
      try (Connection cloud = DriverManager.getConnection("jdbc:azuredevops:AuthScheme=Basic;Organization=org;PersonalAccessToken=secret")) {
        assertEquals(List.of("p-1"), QueryEngineTest.column(cloud.createStatement().executeQuery("SELECT Id, Name FROM Projects"), "Id"));
      }
      // Logout without @url is refused with this message.
      SQLException noUrl = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXEC Logout"));
      assertEquals("The input url is required.", noUrl.getMessage());
      // After logout, the refresh token is rejected with exactly the text that a reused code gets.
      SQLException ended = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("EXEC RefreshOAuthAccessToken @OAuthRefreshToken='"
          + refreshed.get("OAuthRefreshToken") + "'"));
      assertEquals(reused.getMessage(), ended.getMessage());
    } finally {
      // Cleared even when an assertion fails, since System properties outlive the test.
      System.clearProperty("azure.login.url");
      System.clearProperty("azure.devops.url");
    }
  }

  @Test
  void workItemsAreMadeAndChangedByJsonPatch() throws Exception {
    // @BulkArgs is a JSON array of Op/Path/Value objects. The new id comes back as WorkItemId and
    // is used unquoted in the WHERE below.
    String id = exec("EXEC CreateWorkItem @ProjectId='Alpha', @Type='Task', @BulkArgs='[{\"Op\":\"add\",\"Path\":\"/fields/System.Title\",\"Value\":\"Write docs\"}]'").get("WorkItemId");
    assertEquals(List.of("Write docs"), query("SELECT Title FROM WorkItems WHERE Id = " + id, "Title"));
    // The single-operation form of the same patch reports Status Success.
    assertEquals("Success", exec("EXEC UpdateWorkItem @ProjectId='Alpha', @WorkItemId='" + id + "', @Op='replace', @Path='/fields/System.Title', @Value='Docs'").get("Status"));
    assertEquals(List.of("Docs"), query("SELECT Title FROM WorkItems WHERE Id = " + id, "Title"));

    // Work item 77 was never created, so the server's 404 text passes through.
    SQLException unknown = assertThrows(SQLException.class, () -> exec("EXEC UpdateWorkItem @ProjectId='Alpha', @WorkItemId='77', @Op='replace', @Path='/fields/System.Title', @Value='x'"));
    assertEquals("404 Not Found: The item 77 does not exist.", unknown.getMessage());
    // Properties are set by the project id p-1 but read back by the catalog name Alpha, so both
    // forms must reach the same project.
    exec("EXEC SetProjectProperties @ProjectId='p-1', @BulkArgs='[{\"Op\":\"add\",\"Path\":\"/Alias\",\"Value\":\"A\"}]'");
    assertEquals(List.of("A"), query("SELECT value FROM [Alpha].[Project].[ProjectProperties] WHERE name = 'Alias'", "value"));
    // A mutable HashMap is used because the patch below writes into this entry, and a bare Map.of
    // would not accept the change.
    server.collection("org/_apis/userentitlements").add(new HashMap<>(Map.of("id", "u-1")));
    // With API 6.0 the user patch is expected to carry the preview version checked below.
    try (Connection c = connect(";AzureDevOpsServiceAPI=6.0")) {
      c.createStatement().executeQuery("EXEC UpdateUser @UserId='u-1', @Op='replace', @Path='/accessLevel/accountLicenseType', @Value='express'");
    }
    assertTrue(server.requests.get(server.requests.size() - 1)[1].endsWith("/org/_apis/userentitlements/u-1?api-version=6.0-preview.3"));
    // The patch path /accessLevel/accountLicenseType builds a nested accessLevel map on the entry.
    assertEquals(Map.of("accountLicenseType", "express"), server.collection("org/_apis/userentitlements").get(0).get("accessLevel"));
    // Without @Op the call is rejected with this message.
    SQLException noOp = assertThrows(SQLException.class, () -> exec("EXEC UpdateWorkItem @ProjectId='P', @WorkItemId=5"));
    assertEquals("Item must contain an 'Op' element.", noOp.getMessage());
  }

  @Test
  void downloadsGoToAFolderOrComeBackAsFileData(@TempDir Path dir) throws Exception {
    // putFile serves raw bytes at each path.
    server.putFile("org/Alpha/_apis/build/builds/5/logs/1", "step one".getBytes());
    server.putFile("org/Alpha/_apis/build/builds/5/report", "<html/>".getBytes());
    server.putFile("org/Alpha/_apis/release/releases/6/logs/deploy.log", "deployed".getBytes());
    server.putFile("org/Alpha/_apis/test/Runs/7/Results/2/attachments/9", "trace".getBytes());

    // Build logs are packed into logs.zip in the folder, one entry per log named after its id,
    // here 1.
    assertEquals("Success", exec("EXEC DownloadBuildLogs @ProjectId='Alpha', @BuildId='5', @FileLocation='" + dir + "'").get("Status"));
    byte[] zip = Files.readAllBytes(dir.resolve("logs.zip"));
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
      assertEquals("1", in.getNextEntry().getName());
      assertEquals("step one", new String(in.readAllBytes()));
    }
    // With no folder and @Encoding='BASE64', FileData decodes to the very bytes of the zip written
    // above, so both paths build the same archive.
    assertArrayEquals(zip, Base64.getDecoder().decode(exec("EXEC DownloadBuildLogs @ProjectId='Alpha', @BuildId='5', @Encoding='BASE64'").get("FileData")));
    // Without @Encoding, FileData is the file's own text.
    assertEquals("trace", exec("EXEC DownloadTestAttachment @ProjectId='Alpha', @RunId='7', @ResultId='2', @AttachmentId='9'").get("FileData"));
    assertEquals("<html/>", exec("EXEC DownloadBuildReport @ProjectId='Alpha', @BuildId='5'").get("FileData"));
    // Build 99 has no report. The error is the bare 404 status, and no report.zip is left in the
    // folder.
    SQLException missing = assertThrows(SQLException.class, () -> exec("EXEC DownloadBuildReport @ProjectId='Alpha', @BuildId='99', @FileLocation='" + dir + "'"));
    assertEquals("404 Not Found", missing.getMessage());
    assertFalse(Files.exists(dir.resolve("report.zip")));
    Path release = Files.createDirectory(dir.resolve("release"));
    // A trailing slash on the folder still places logs.zip inside it, with the log stored under
    // its file name deploy.log.
    exec("EXEC DownloadReleaseLogs @ProjectId='Alpha', @ReleaseId='6', @FileLocation='" + release + "/'");
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(release.resolve("logs.zip")))) {
      assertEquals("deploy.log", in.getNextEntry().getName());
    }
  }

  /**
   * Runs the four actions of one procedure on a pull request, all sharing the argument prefix ops.
   * After each action it checks the attachment list and the stored bytes.
   */
  @Test
  void pullRequestAttachmentsAreUploadedListedDownloadedAndDeleted(@TempDir Path dir) throws Exception {
    Files.writeString(dir.resolve("notes.txt"), "see below");
    String ops = "EXEC PullRequestAttachmentOps @ProjectId='Alpha', @RepositoryId='r-1', @PullRequestId='3', @FileName='notes.txt', ";
    // Upload reads the file named by @FileName from the folder.
    assertEquals("Success", exec(ops + "@Action='Upload', @FileLocation='" + dir + "'").get("Status"));
    assertEquals(List.of("notes.txt"), query("SELECT Name FROM [Alpha].[web].PullRequestAttachments", "Name"));
    assertEquals("see below", exec(ops + "@Action='Download'").get("FileData"));

    // Swapping the file name in ops reuses the prefix for raw.bin. Its bytes come from a bound
    // binary stream in @Content instead of a file.
    PreparedStatement upload = connection.prepareStatement(ops.replace("notes.txt", "raw.bin") + "@Action='Upload', @Content=?");
    upload.setBinaryStream(1, new ByteArrayInputStream(new byte[]{1, 2, (byte) 0xfe}));
    upload.executeQuery();
    // The server stores the attachment under its file name with its bytes unchanged, 0xfe
    // included.
    assertArrayEquals(new byte[]{1, 2, (byte) 0xfe}, server.file("org/Alpha/_apis/git/repositories/r-1/pullRequests/3/attachments/raw.bin"));

    // Delete removes notes.txt only and leaves raw.bin listed; deleting it again gives 404.
    exec(ops + "@Action='Delete'");
    assertEquals(List.of("raw.bin"), query("SELECT Name FROM [Alpha].[web].PullRequestAttachments", "Name"));
    assertTrue(assertThrows(SQLException.class, () -> exec(ops + "@Action='Delete'")).getMessage().startsWith("404 Not Found"));

    // Upload with neither a folder nor content fails with this message.
    SQLException none = assertThrows(SQLException.class, () -> exec(ops + "@Action='Upload'"));
    assertEquals("Column FilePath or Content is required.", none.getMessage());
    // ProviderPermissions=network does not grant diskio, so a download into a folder is refused
    // with this message.
    try (Connection c = connect(";ProviderPermissions=network")) {
      SQLException refused = assertThrows(SQLException.class, () -> c.createStatement().executeQuery(ops + "@Action='Download', @FileLocation='" + dir + "'"));
      assertEquals("The operation PullRequestAttachmentOps needs the permission diskio, which ProviderPermissions does not grant.", refused.getMessage());
    }
  }

  /**
   * A .rsd script in the Location folder becomes a table named after its file. Its call reads
   * newline-delimited JSON from a second local server, one row per object.
   */
  @Test
  void aLocationScriptReadsTheLinesOfAFeed(@TempDir Path dir) throws Exception {
    HttpServer feed = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // /bad serves a row and then an error object. Every other path serves two rows with an empty
    // line between them.
    feed.createContext("/", x -> {
      byte[] body = (x.getRequestURI().getPath().equals("/bad") ? "{\"name\":\"a\"}\n{\"error\":{\"code\":\"E42\",\"message\":\"feed is down\"}}\n"
          : "{\"name\":\"a\",\"size\":1}\n\n{\"name\":\"b\",\"size\":2}\n").getBytes(StandardCharsets.UTF_8);
      // The exact body length is declared before writing, and closing the exchange ends the
      // response.
      x.sendResponseHeaders(200, body.length);
      x.getResponseBody().write(body);
      x.close();
    });
    feed.start();
    try {
      String address = "http://localhost:" + feed.getAddress().getPort() + "/";
      // Each script's call op is the feed address, with the good or the bad path.
      Files.writeString(dir.resolve("Feed.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:call op='" + address + "good'/></rsb:script>");
      Files.writeString(dir.resolve("BadFeed.rsd"), "<rsb:script xmlns:rsb='urn:s'><rsb:call op='" + address + "bad'/></rsb:script>");
      try (Connection c = connect(";Location=" + dir)) {
        ResultSet rs = c.createStatement().executeQuery("SELECT name, size FROM Feed");
        // The blank line yields no row, and the number 1 reads back as the string "1".
        assertEquals(Map.of("name", "a", "size", "1"), row(rs));
        assertEquals(Map.of("name", "b", "size", "2"), row(rs));
        assertFalse(rs.next());
        // An error object in the feed fails the whole query even though a row came before it. Its
        // message and an rsb SQLState reach the caller.
        SQLException e = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT name FROM BadFeed"));
        assertTrue(e.getMessage().contains("feed is down"), e.getMessage());
        assertEquals("rsb:remote_feed_call", e.getSQLState());
      }
    } finally {
      // Stops at once in finally, so the feed's port is freed whatever the assertions do.
      feed.stop(0);
    }
  }
}
