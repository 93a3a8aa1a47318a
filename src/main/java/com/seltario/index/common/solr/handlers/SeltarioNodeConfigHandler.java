/*
 * Read-only request handler that answers two commands chosen by the last path segment:
 * listCommands returns the supported command names with their descriptions, and maxBooleanClauses
 * returns Lucene's global maximum clause count. The commands map, filled in a static block, also
 * produces the sub-paths that getSubHandler routes back to this handler. Unknown commands are
 * answered with an errorMessages list and no exception.
 */
package com.seltario.index.common.solr.handlers;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.search.BooleanQuery;
import org.apache.solr.common.util.StrUtils;
import org.apache.solr.handler.RequestHandlerBase;
import org.apache.solr.handler.RequestHandlerUtils;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is not exactly a mechanism to modify server's settings .... it is about
 * 'monitoring' and reporting about the current setup
 */
public class SeltarioNodeConfigHandler extends RequestHandlerBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    public static final String LIST_COMMANDS__COMMAND = "listCommands";
    public static final String MAX_BOOLEAN_CLAUSES__COMMAND = "maxBooleanClauses";
    
    /**
     * Insertion-ordered, so listCommands returns the commands in the order they are put here.
     */
    protected static final Map<String, String> commands = new LinkedHashMap<>();
    
    private static Set<String> subPaths = new HashSet<>();
    
    static {
        commands.put(LIST_COMMANDS__COMMAND, "list supported commands");
        commands.put(MAX_BOOLEAN_CLAUSES__COMMAND, "return value of the '" + MAX_BOOLEAN_CLAUSES__COMMAND + "' setting");
        
        // Each command name becomes a sub-path, so adding an entry to commands also makes it
        // reachable.
        commands.forEach((name, descr) -> subPaths.add("/" + name));
    }
    
    protected static String getDefaultCommand() {
        return LIST_COMMANDS__COMMAND;
    }
    
    /**
     * Returns this handler for "/listCommands" and "/maxBooleanClauses"; any other sub-path gives
     * null.
     */
    @Override
    public SolrRequestHandler getSubHandler(String path) {
        if (subPaths.contains(path))
            return this;
        return null;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        try {
            RequestHandlerUtils.setWt(req, "json");
            String path = (String) req.getContext().get("path");
            
            LOGGER.warn(MethodHandles.lookup().lookupClass().getSimpleName() + " - path: " + path);
            
            // Same path parsing as SeltarioConfigHandler: "/prefix/maxBooleanClauses" leaves
            // ["maxBooleanClauses"]. The handler's own path or a null path falls back to listCommands.
            List<String> parts = path != null ? StrUtils.splitSmart(path, '/') : new ArrayList<>();
            if (!parts.isEmpty() && parts.get(0).isEmpty())
                parts.remove(0);
            if (!parts.isEmpty()) {
                parts.remove(0);
            }
            
            LOGGER.warn(MethodHandles.lookup().lookupClass().getSimpleName() + " - parts: " + parts);
            
            String commandName = parts.size() > 0 ? parts.get(0) : getDefaultCommand();
            LOGGER.warn(MethodHandles.lookup().lookupClass().getSimpleName() + " - commandName: " + commandName);
            
            List<String> errs = new ArrayList<>();
            
            // The string switch is case-sensitive, so "/MaxBooleanClauses" falls to the default
            // branch and is reported as unsupported.
            switch (commandName) {
                
                case MAX_BOOLEAN_CLAUSES__COMMAND:
                    // Lucene's static, process-wide limit, so the value is the same for every core
                    // on the node.
                    int maxBooleanClauses = BooleanQuery.getMaxClauseCount();
                    
                    rsp.add(MAX_BOOLEAN_CLAUSES__COMMAND, maxBooleanClauses);
                    break;
                
                case LIST_COMMANDS__COMMAND:
                    rsp.add(LIST_COMMANDS__COMMAND, commands);
                    break;
                
                default:
                    errs.add("Unsupported command: " + commandName);
                    break;
            }
            
            // On success the response holds only the command's own entry.
            if (errs.isEmpty()) {
                return;
            }
            
            LOGGER.info("Failed to run commands. errors are " + StrUtils.join(errs, ','));
            rsp.add("errorMessages", errs);
        } catch (Exception e) {
            throw e;
        }
    }
    
    @Override
    public String getDescription() {
        return "Give (partial) read access to the configuration of the Solr server node";
    }
    
}
