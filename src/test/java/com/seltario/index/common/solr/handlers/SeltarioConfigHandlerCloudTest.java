/*
 * Tests the config handler on a two-node SolrCloud cluster with one collection of one shard and
 * two replicas, all built from a copy of the configset. The test seeds the overlay through the
 * Config API, then switches buildOnCommit to true and back to false through
 * /seltarioConfig/searchComponents. After each switch it checks three things: the handler's
 * response, the overlay as read back from /config/overlay, and that every replica reports the
 * overlay znode version held in ZooKeeper, so no replica still runs an older overlay.
 */
package com.seltario.index.common.solr.handlers;

import static com.seltario.index.common.solr.handlers.SeltarioHandlersTest.at;
import static com.seltario.index.common.solr.handlers.SeltarioHandlersTest.fillOverlay;
import static com.seltario.index.common.solr.handlers.SeltarioHandlersTest.get;

import java.util.Arrays;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.client.solrj.request.GenericSolrRequest;
import org.apache.solr.cloud.SolrCloudTestCase;
import org.apache.solr.common.cloud.Replica;
import org.apache.solr.common.util.NamedList;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SeltarioConfigHandler in SolrCloud: a collection of the shipped configset with 2 replicas.
 */
public class SeltarioConfigHandlerCloudTest extends SolrCloudTestCase {
    
    @BeforeClass
    public static void setupCluster() throws Exception {
        // Two nodes share the config uploaded as "demo"; the copy leaves out any stale overlay, so
        // the cluster starts with none.
        configureCluster(2).addConfig("demo", SeltarioHandlersTest.copyConfigSet(createTempDir())).configure();
        // Arguments are collection name, config name, one shard and two replicas per shard.
        CollectionAdminRequest.createCollection("demo", "demo", 1, 2).process(cluster.getSolrClient());
        cluster.waitForActiveCollection("demo", 1, 2);
    }
    
    private void setBuildOnCommit(String buildOnCommit) throws Exception {
        SolrClient client = cluster.getSolrClient();
        NamedList<Object> rsp = get(client, "/seltarioConfig/searchComponents", "buildOnCommit", buildOnCommit);
        assertEquals(0, at(rsp, "responseHeader", "status"));
        assertNull(rsp.get("errorMessages"));
        
        Object overlay = get(client, "/config/overlay").get("overlay");
        assertEquals(buildOnCommit, at(overlay, "searchComponent", "suggest", "suggester", "buildOnCommit"));
        assertEquals(buildOnCommit, at(overlay, "searchComponent", "spell", "spellchecker", "buildOnCommit"));
        assertEquals(Arrays.asList("suggest"), at(overlay, "requestHandler", "/suggest", "components"));
        assertEquals(Arrays.asList("spell"), at(overlay, "requestHandler", "/spell", "components"));
        
        // ZooKeeper raises a znode's version on every write, so this is the version of the overlay
        // the handler just saved.
        int version = cluster.getZkClient().exists("/configs/demo/configoverlay.json", null, true).getVersion();
        for (Replica replica : getCollectionState("demo").getReplicas()) {
            // Each replica is asked directly by its core URL, not through the cloud client, so the
            // check covers every core's own loaded version.
            try (HttpSolrClient replicaClient = getHttpSolrClient(replica.getCoreUrl())) {
                NamedList<Object> versions = replicaClient.request(
                        new GenericSolrRequest(SolrRequest.METHOD.GET, "/config/znodeVersion", params()));
                assertEquals(version, at(versions, "znodeVersion", "overlay"));
            }
        }
    }
    
    @Test
    public void testBuildOnCommitInSolrCloud() throws Exception {
        // Suggester starts false and spellchecker true, so the first switch changes only the
        // suggester and the second changes both.
        fillOverlay(cluster.getSolrClient(), "false", "true");
        setBuildOnCommit("true");
        setBuildOnCommit("false");
    }
}
