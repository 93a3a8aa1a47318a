/*
 * Runs both handlers over HTTP against one embedded Jetty whose temporary home holds solr.xml and
 * a copy of the configset, with one core "demo" created from that configset. The static helpers
 * for copying the configset, sending GET and Config API requests, seeding the overlay and walking
 * nested responses are shared with the cloud test. Before each test the overlay file is deleted
 * and the core reloaded, so every test starts from the shipped config. Tests then seed the overlay
 * through the Config API, call a handler, and check the response or the overlay file on disk.
 */
package com.seltario.index.common.solr.handlers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.lucene.search.BooleanQuery;
import org.apache.solr.SolrTestCaseJ4;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.embedded.JettySolrRunner;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CoreAdminRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.client.solrj.request.RequestWriter;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.Utils;
import org.apache.solr.core.ConfigOverlay;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both handlers over HTTP in standalone Solr, on a core of the shipped configset.
 */
@SolrTestCaseJ4.SuppressSSL
public class SeltarioHandlersTest extends SolrTestCaseJ4 {
    
    private static JettySolrRunner solr;
    private static HttpSolrClient client;
    /**
     * Path of configoverlay.json inside the copied conf directory; tests read it to see what was
     * written to disk.
     */
    private static Path overlayFile;
    
    /** Copies the shipped configset, leaving out an overlay that an earlier run wrote into it. */
    static Path copyConfigSet(Path target) throws Exception {
        // The source path is relative, so it resolves against the working directory and the tests
        // must run from the project root.
        FileUtils.copyDirectory(new File("solr/configsets/demo/conf"), target.toFile(),
                f -> !f.getName().equals(ConfigOverlay.RESOURCE_NAME));
        return target;
    }
    
    /**
     * Trailing arguments are name/value pairs, so get(client, "/seltarioConfig/searchComponents",
     * "buildOnCommit", "true") sends buildOnCommit=true to core "demo" and returns the raw
     * response.
     */
    static NamedList<Object> get(SolrClient client, String path, String... params) throws Exception {
        return client.request(new GenericSolrRequest(SolrRequest.METHOD.GET, path, params(params)), "demo");
    }
    
    static void configApi(SolrClient client, String json) throws Exception {
        // No query parameters are set; the commands travel only as the JSON body of the POST.
        GenericSolrRequest post = new GenericSolrRequest(SolrRequest.METHOD.POST, "/config", null);
        post.setContentWriter(new RequestWriter.StringPayloadContentWriter(json, "application/json"));
        client.request(post, "demo");
    }
    
    /** Adds a suggester and a spellchecker component, each used by a SearchHandler. */
    static void fillOverlay(SolrClient client, String suggestBuildOnCommit, String spellBuildOnCommit) throws Exception {
        // The payload repeats the add keys, one for each component and handler. The two flags are
        // spliced in as quoted strings, so the overlay holds "true" or "false" text, which later
        // checks compare against.
        configApi(client, "{'add-searchcomponent': {'name': 'suggest', 'class': 'solr.SuggestComponent',"
                + " 'suggester': {'name': 'default', 'lookupImpl': 'FuzzyLookupFactory',"
                + " 'dictionaryImpl': 'DocumentDictionaryFactory', 'field': 'text',"
                + " 'suggestAnalyzerFieldType': 'text_general', 'buildOnCommit': '" + suggestBuildOnCommit + "'}},"
                + " 'add-requesthandler': {'name': '/suggest', 'class': 'solr.SearchHandler',"
                + " 'defaults': {'suggest.count': '5'}, 'components': ['suggest']},"
                + " 'add-searchcomponent': {'name': 'spell', 'class': 'solr.SpellCheckComponent',"
                + " 'spellchecker': {'name': 'default', 'classname': 'solr.DirectSolrSpellChecker', 'field': 'text',"
                + " 'buildOnCommit': '" + spellBuildOnCommit + "'}},"
                + " 'add-requesthandler': {'name': '/spell', 'class': 'solr.SearchHandler',"
                + " 'defaults': {'spellcheck.count': '5'}, 'components': ['spell']}}");
    }
    
    static Object at(Object root, String... path) {
        // Walks nested maps or NamedLists key by key; for example at(overlay, "searchComponent",
        // "suggest", "suggester", "buildOnCommit") reaches the suggester flag.
        return Utils.getObjectByPath(root, false, Arrays.asList(path));
    }
    
    @BeforeClass
    public static void startSolr() throws Exception {
        Path home = createTempDir();
        FileUtils.copyFileToDirectory(new File("solr/solr.xml"), home.toFile());
        // A core created with setConfigSet("demo") loads configsets/demo/conf under the Solr home,
        // and this file inside it is where that core keeps its overlay.
        overlayFile = copyConfigSet(home.resolve("configsets/demo/conf")).resolve(ConfigOverlay.RESOURCE_NAME);
        solr = new JettySolrRunner(home.toString(), JettyConfig.builder().build());
        solr.start();
        // The client is bound to the node's base URL, so each request names the "demo" core
        // itself.
        client = getHttpSolrClient(solr.getBaseUrl().toString());
        CoreAdminRequest.Create create = new CoreAdminRequest.Create();
        create.setCoreName("demo");
        create.setConfigSet("demo");
        create.process(client);
    }
    
    @AfterClass
    public static void stopSolr() throws Exception {
        client.close();
        solr.stop();
        client = null;
        solr = null;
    }
    
    @Before
    public void emptyOverlay() throws Exception {
        // Deleting the file alone does not touch the loaded config; the reload makes the core drop
        // the overlay. Without both steps, fillOverlay's add commands would meet the components
        // the previous test left behind.
        Files.deleteIfExists(overlayFile);
        CoreAdminRequest.reloadCore("demo", client);
    }
    
    private Map<?, ?> savedOverlay() throws Exception {
        // Reads the persisted file rather than asking the API, so assertions cover what was
        // actually saved.
        return (Map<?, ?>) Utils.fromJSON(Files.readAllBytes(overlayFile));
    }
    
    @Test
    public void testNodeConfigCommands() throws Exception {
        Map<?, ?> commands = (Map<?, ?>) get(client, "/seltarioNodeConfig/listCommands").get("listCommands");
        // Exactly two commands are listed, in this order.
        assertEquals(Arrays.asList("listCommands", "maxBooleanClauses"), Arrays.asList(commands.keySet().toArray()));
        // The bare handler path answers the same as listCommands.
        assertEquals(commands, get(client, "/seltarioNodeConfig").get("listCommands"));
        // The reported value must equal Lucene's global boolean clause limit in this JVM.
        assertEquals(BooleanQuery.getMaxClauseCount(), get(client, "/seltarioNodeConfig/maxBooleanClauses").get("maxBooleanClauses"));
    }
    
    @Test
    public void testMissingBuildOnCommitChangesNothing() throws Exception {
        fillOverlay(client, "false", "false");
        // The raw bytes are kept so the final check proves the file was not rewritten at all, not
        // merely left equivalent.
        byte[] before = Files.readAllBytes(overlayFile);
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents");
        assertEquals(Arrays.asList("Missing parameter buildOnCommit"), rsp.get("errorMessages"));
        // The bare path reports the same single error as the searchComponents command.
        assertEquals(rsp.get("errorMessages"), get(client, "/seltarioConfig").get("errorMessages"));
        assertArrayEquals(before, Files.readAllBytes(overlayFile));
    }
    
    @Test
    public void testBuildOnCommitTrueUpdatesInPlace() throws Exception {
        fillOverlay(client, "false", "false");
        // This handler uses neither component; the call must still succeed with no errors.
        configApi(client, "{'add-requesthandler': {'name': '/plain', 'class': 'solr.SearchHandler', 'components': ['query']}}");
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents", "buildOnCommit", "true");
        assertNull(rsp.get("errorMessages"));
        // A statusMsg appears only when nothing needs changing, as testAlreadyMatchingRequest
        // shows, so its absence means an update took place.
        assertNull(rsp.get("statusMsg"));
        Map<?, ?> overlay = savedOverlay();
        assertEquals("true", at(overlay, "searchComponent", "suggest", "suggester", "buildOnCommit"));
        assertEquals("true", at(overlay, "searchComponent", "spell", "spellchecker", "buildOnCommit"));
        assertEquals(Arrays.asList("suggest"), at(overlay, "requestHandler", "/suggest", "components"));
    }
    
    @Test
    public void testBuildOnCommitFalseDeletesAndRecreates() throws Exception {
        fillOverlay(client, "true", "false");
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents", "buildOnCommit", "false");
        assertNull(rsp.get("errorMessages"));
        Map<?, ?> overlay = savedOverlay();
        assertEquals("false", at(overlay, "searchComponent", "suggest", "suggester", "buildOnCommit"));
        // Checking lookupImpl shows the suggester kept its other settings after the change, not
        // just the flag.
        assertEquals("FuzzyLookupFactory", at(overlay, "searchComponent", "suggest", "suggester", "lookupImpl"));
        assertEquals("false", at(overlay, "searchComponent", "spell", "spellchecker", "buildOnCommit"));
        assertEquals(Arrays.asList("suggest"), at(overlay, "requestHandler", "/suggest", "components"));
        assertEquals(Arrays.asList("spell"), at(overlay, "requestHandler", "/spell", "components"));
    }
    
    @Test
    public void testAlreadyMatchingRequest() throws Exception {
        fillOverlay(client, "true", "true");
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents", "buildOnCommit", "true");
        // Both flags already match the request, so the handler answers with a status message and
        // reports no error.
        assertNotNull(rsp.get("statusMsg"));
        assertNull(rsp.get("errorMessages"));
    }
    
    @Test
    public void testComponentMissingFromOverlay() throws Exception {
        fillOverlay(client, "true", "false");
        // Puts 'query' first in /spell; 'query' is not defined in the overlay.
        configApi(client, "{'update-requesthandler': {'name': '/spell', 'class': 'solr.SearchHandler',"
                + " 'defaults': {'spellcheck.count': '5'}, 'components': ['query', 'spell']}}");
        byte[] before = Files.readAllBytes(overlayFile);
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents", "buildOnCommit", "false");
        // The handler refuses with this exact message, and the byte check after it shows that
        // nothing was written.
        assertEquals(Arrays.asList("SearchComponent 'query' is declared in a RequestHandler but it does not exist!"),
                rsp.get("errorMessages"));
        assertArrayEquals(before, Files.readAllBytes(overlayFile));
    }
}
