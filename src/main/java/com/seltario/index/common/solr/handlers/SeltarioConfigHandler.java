/*
 * Extends Solr's config API with a searchComponents command that sets buildOnCommit on the
 * suggester or spellchecker components used by SearchHandlers whose defaults carry suggest.* or
 * spellcheck.* keys. handleRequestBody reads the config overlay, finds the participating handlers
 * and components, and edits the overlay. Setting true updates each component in place. Setting
 * false first strips the components from their handlers, deletes them and saves, then re-adds them
 * with the new value and restores the handler component lists. saveConfAndReloadCores persists the
 * overlay to ZooKeeper and polls replicas through PerReplicaCallable, or writes it locally and
 * reloads cores. Collected errors go back as errorMessages and block the final save.
 */
package com.seltario.index.common.solr.handlers;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrResponse;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.cloud.ZkController;
import org.apache.solr.cloud.ZkSolrResourceLoader;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.common.util.ExecutorUtil;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.common.util.SolrNamedThreadFactory;
import org.apache.solr.common.util.StrUtils;
import org.apache.solr.core.ConfigOverlay;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrConfig;
import org.apache.solr.core.SolrCore;
import org.apache.solr.core.SolrResourceLoader;
import org.apache.solr.handler.RequestHandlerUtils;
import org.apache.solr.handler.SolrConfigHandler;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestHandler;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for commands updating searchComponents settings
 *
 */
public class SeltarioConfigHandler extends SolrConfigHandler {
    
    private static final Logger log = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    
    /**
     * Name of the only command this handler runs, and the sub-path segment it is reached under.
     */
    public static String SEARCH_COMPONENTS__COMMAND = "searchComponents";
    /**
     * Request parameter holding the target value; it is required once at least one request handler
     * exists in the overlay.
     */
    public static String BUILD_ON_COMMIT__PARAM = "buildOnCommit";
    /**
     * Response key for informational messages on the success paths.
     */
    public static String STATUS_MSG__RESULT = "statusMsg";
    
    // we use them here for generic operating on plugins, including the ones for
    // `requestHandler` and `searchComponent`
    protected static String REQUEST_HANDLER__PLUGIN_TYPE = "requestHandler";
    protected static String SEARCH_COMPONENT__PLUGIN_TYPE = "searchComponent";
    
    /**
     * Key of the component-name list inside a request handler's overlay entry.
     */
    protected static String COMPONENTS__KEY = "components";
    /**
     * Inside a search component entry, the suggester map is checked first and the spellchecker map
     * only when there is no suggester map.
     */
    protected static String SUGGESTER__KEY = "suggester";
    protected static String SPELLCHECKER__KEY = "spellchecker";
    
    /**
     * Key inside the suggester or spellchecker map whose value this handler reads and rewrites.
     */
    protected static String BUILD_ON_COMMIT__KEY = "buildOnCommit";
    
    /**
     * Sub-paths answered by this handler, so "/searchComponents" under the handler's path maps to
     * the single command.
     */
    private static Set<String> subPaths = new HashSet<>(Arrays.asList("/" + SEARCH_COMPONENTS__COMMAND));
    
    protected static String getDefaultCommand() {
        return SEARCH_COMPONENTS__COMMAND;
    }
    
    /**
     * Returns this handler for "/searchComponents" so such requests reach handleRequestBody here;
     * any other sub-path gives null.
     */
    @Override
    public SolrRequestHandler getSubHandler(String path) {
        if (subPaths.contains(path))
            return this;
        return null;
    }
    
    @Override
    public void init(NamedList args) {
        log.debug("SeltarioConfigHandler - INITIALIZING with args: " + args);
        super.init(args);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse resp) throws Exception {
        try {
            RequestHandlerUtils.setWt(req, "json");
            String path = (String) req.getContext().get("path");
            
            // Logs at error level, so the path appears even when debug logging is off.
            log.error("SeltarioConfigHandler - path: " + path);
            
            // For path "/config/searchComponents" the split gives ["", "config",
            // "searchComponents"]. The leading empty entry and then the first segment are dropped,
            // leaving ["searchComponents"]. The handler's own path, such as "/config", or a null
            // path falls back to the default command.
            List<String> parts = path != null ? StrUtils.splitSmart(path, '/') : new ArrayList<>();
            if (!parts.isEmpty() && parts.get(0).isEmpty())
                parts.remove(0);
            if (!parts.isEmpty()) {
                parts.remove(0);
            }
            
            log.error("SeltarioConfigHandler - parts: " + parts);
            
            // Anything after the first remaining segment is ignored, so
            // "/config/searchComponents/extra" still runs searchComponents.
            String commandName = parts.size() > 0 ? parts.get(0) : getDefaultCommand();
            log.error("SeltarioConfigHandler - commandName: " + commandName);
            
            // Each later edit to the overlay returns a new ConfigOverlay that is assigned back to
            // this variable, so the steps build on one another and the last value is what gets
            // saved.
            ConfigOverlay overlay = SolrConfig.getConfigOverlay(req.getCore().getResourceLoader());
            
            List<String> errs = new ArrayList<>();
            
            // Matched case-insensitively, so "/config/SEARCHCOMPONENTS" also runs the command.
            if (commandName.equalsIgnoreCase(SEARCH_COMPONENTS__COMMAND)) {
                
                // Step 1: Check settings for all RequestHandlers (plug-ins with
                // type: `requestHandler`)
                Map<String, Map> allRequestHandlers = overlay.getNamedPlugins(REQUEST_HANDLER__PLUGIN_TYPE);
                
                // Null when the parameter is absent, which is reported as an error below; an empty
                // overlay answers before this check matters.
                Boolean buildOnCommit = req.getParams().getBool(BUILD_ON_COMMIT__PARAM);
                
                if (allRequestHandlers == null || allRequestHandlers.size() == 0) {
                    resp.add(STATUS_MSG__RESULT, "Fine: no request handlers found (so no interesting SearchComponents found).");
                    
                } else if (buildOnCommit == null) {
                    errs.add("Missing parameter " + BUILD_ON_COMMIT__PARAM);
                    
                } else {
                    
                    Map<String, Map> allSearchComponentConfigs = overlay.getNamedPlugins(SEARCH_COMPONENT__PLUGIN_TYPE);
                    Set<String> requestHandlerNamesUsedForSuggestions = new HashSet<>();
                    Set<String> searchComponentNamesUsedForSuggestions = new HashSet<>();
                    
                    // A handler takes part only if its class name ends with ".SearchHandler", it
                    // lists at least one component, and one of its defaults keys starts with
                    // "suggest." or "spellcheck.". Example: defaults {"suggest.dictionary": "d",
                    // "rows": 10} with components [suggest] marks the handler and the "suggest"
                    // component.
                    for (Map.Entry<String, Map> requestHandler : allRequestHandlers.entrySet()) {
                        String requestHandlerName = requestHandler.getKey();
                        Map requestHandlerConfig = requestHandler.getValue();
                        String clazz = (String) requestHandlerConfig.get("class");
                        
                        if (clazz == null || !clazz.endsWith(".SearchHandler"))
                            continue; // ignore cases where the class is something else
                            
                        List<String> searchComponentNames = (List<String>) requestHandlerConfig.get(COMPONENTS__KEY);
                        if (searchComponentNames == null || searchComponentNames.size() == 0)
                            continue;
                            
                        Map defaultSettings = (Map) requestHandlerConfig.get("defaults");
                        if (defaultSettings == null)
                            continue; // no defaults, so no setting for a suggestion mechanism
                        Set<String> defaultSettingKeys = defaultSettings.keySet();
                        
                        boolean hasSettingForSuggestionMechanism = false;
                        
                        for (String settingKey : defaultSettingKeys) {
                            if (settingKey.startsWith("suggest.") || settingKey.startsWith("spellcheck.")) {
                                hasSettingForSuggestionMechanism = true;
                                break;
                            }
                        }
                        
                        if (hasSettingForSuggestionMechanism) {
                            requestHandlerNamesUsedForSuggestions.add(requestHandlerName);
                            // Every component of a qualifying handler is collected, not only
                            // suggestion ones; Step 2 later keeps only those that carry a
                            // buildOnCommit value.
                            searchComponentNamesUsedForSuggestions.addAll(searchComponentNames);
                        }
                    }
                    
                    boolean areAllBuildOnCommitSetToTrue = true;
                    boolean isAtLeastOneBuildOnCommitSetToTrue = false;
                    // Only the components in this set are changed, deleted or re-created later;
                    // components without a buildOnCommit value are left untouched.
                    Set<String> searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting = new HashSet<>();
                    
                    // Step 2: inspect plug-ins with type `searchComponent`
                    for (String searchComponentName : searchComponentNamesUsedForSuggestions) {
                        // A name missing from the overlay's searchComponent plugins is recorded as
                        // an error, which blocks any overlay change below.
                        Map searchComponentConfig = allSearchComponentConfigs.get(searchComponentName);
                        
                        if (searchComponentConfig == null) {
                            errs.add("SearchComponent '" + searchComponentName + "' is declared in a RequestHandler but it does not exist!");
                            continue;
                        }
                        
                        Map params = (Map) searchComponentConfig.get(SUGGESTER__KEY);
                        if (params == null)
                            params = (Map) searchComponentConfig.get(SPELLCHECKER__KEY);
                            
                        if (params == null) {
                            continue;
                        }
                        
                        // A component whose settings lack buildOnCommit is skipped, so it neither
                        // affects the two flags nor joins the tracked set.
                        Object buildOnCommitValue = params.get(BUILD_ON_COMMIT__KEY);
                        if (buildOnCommitValue == null)
                            continue;
                            
                        Boolean buildOnCommitFlag = null;
                        // Both Boolean and String values are accepted; a String goes through
                        // Boolean.parseBoolean, so "TRUE" gives true and "yes" gives false.
                        if (buildOnCommitValue instanceof Boolean) {
                            buildOnCommitFlag = (Boolean) buildOnCommitValue;
                        } else if (buildOnCommitValue instanceof String) {
                            buildOnCommitFlag = Boolean.parseBoolean((String) buildOnCommitValue);
                        }
                        
                        // Each tracked component either sets the at-least-one-true flag or clears
                        // the all-true flag. Example: values {true, "false"} leave
                        // isAtLeastOneBuildOnCommitSetToTrue true and areAllBuildOnCommitSetToTrue
                        // false.
                        if (buildOnCommitFlag)
                            isAtLeastOneBuildOnCommitSetToTrue = true;
                        else
                            areAllBuildOnCommitSetToTrue = false;
                        searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting.add(searchComponentName);
                    }
                    
                    // Nothing changes when every tracked component already matches the requested
                    // value. For true, all must already be true; for false, none may be true.
                    // Example: flags {true, false} proceed with buildOnCommit=true as an in-place
                    // update, and with buildOnCommit=false as a delete and re-create. Nothing
                    // changes either when Step 2 reported an error.
                    if ((buildOnCommit && areAllBuildOnCommitSetToTrue) || (!buildOnCommit && !isAtLeastOneBuildOnCommitSetToTrue)) {
                        resp.add(STATUS_MSG__RESULT, "Fine: no request handlers found (so no interesting SearchComponents found).");
                    } else if (errs.isEmpty()) {
                        // if setting `buildOnCommit` to FALSE in SearchComponents we must first delete
                        // and then re-create each SearchComponent
                        boolean mustDeleteAndReCreate = (!buildOnCommit && isAtLeastOneBuildOnCommitSetToTrue);
                        
                        Map<String, Set<String>> requestHandlerName2SearchComponentsToRestore = new HashMap<>();
                        
                        if (mustDeleteAndReCreate) {
                            // Step 3. Delete all "participating" SearchComponents
                            
                            // Step 3.1. tear-down the RequestHandlers
                            
                            for (String requestHandlerName : requestHandlerNamesUsedForSuggestions) {
                                Map requestHandlerConfig = allRequestHandlers.get(requestHandlerName);
                                
                                List<String> components = (List<String>) requestHandlerConfig.get(COMPONENTS__KEY);
                                // Records which tracked components this handler referenced, so
                                // Step 5 can put back exactly those names.
                                Set<String> componentsTemporarilyRemoved = new HashSet<>();
                                componentsTemporarilyRemoved.addAll(components);
                                componentsTemporarilyRemoved.retainAll(searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting);
                                requestHandlerName2SearchComponentsToRestore.put(requestHandlerName, componentsTemporarilyRemoved);
                                
                                // Example: components [query, suggest, debug] with "suggest"
                                // tracked become [query, debug], and the handler entry is re-added
                                // under the same name so it no longer refers to components about
                                // to be deleted.
                                List<String> prunedComponents = new ArrayList<>(components);
                                prunedComponents.removeAll(searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting);
                                requestHandlerConfig.put(COMPONENTS__KEY, prunedComponents);
                                
                                overlay = overlay.addNamedPlugin(requestHandlerConfig, REQUEST_HANDLER__PLUGIN_TYPE);
                            }
                            
                            // Step 3.2. now delete SearchComponents
                            
                            for (String searchComponentName : searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting) {
                                // Each deletion runs after every handler has dropped its
                                // reference, so no handler names a component that is gone.
                                overlay = overlay.deleteNamedPlugin(searchComponentName, SEARCH_COMPONENT__PLUGIN_TYPE);
                            }
                            
                            // This intermediate save reloads the cores without the deleted
                            // components. It runs before Step 4, so errors found later leave these
                            // deletions already persisted. The overlay is then read again, as in
                            // SolrCloud the save raised its znode version, on which the final
                            // save is conditional.
                            saveConfAndReloadCores(overlay, req, commandName);
                            overlay = SolrConfig.getConfigOverlay(req.getCore().getResourceLoader());
                            
                        }
                        
                        // Step 4. Re-created (if necessary) and restore settings for
                        // "participating" SearchComponents
                        
                        for (String searchComponentName : searchComponentNamesUsedForSuggestionsAndHavingBuildOnCommitSetting) {
                            // Uses the component settings captured in Step 2, before any deletion,
                            // so a re-created component keeps its earlier settings apart from
                            // buildOnCommit.
                            Map searchComponentConfig = allSearchComponentConfigs.get(searchComponentName);
                            
                            log.error("Restoring SearchComponent '" + searchComponentName + "' with settings:\n" + searchComponentConfig);
                            
                            if (searchComponentConfig == null) {
                                errs.add("SearchComponent '" + searchComponentName + "' is declared in a RequestHandler but it does not exist!");
                                continue;
                            }
                            
                            Map params = (Map) searchComponentConfig.get(SUGGESTER__KEY);
                            if (params == null)
                                params = (Map) searchComponentConfig.get(SPELLCHECKER__KEY);
                                
                            if (params == null) {
                                // Step 2 only tracked components that had a suggester or
                                // spellchecker map, so this error needs that map to be absent now.
                                errs.add("SearchComponent '" + searchComponentName + "' is supposed to have settings for suggestions mechanism!");
                                continue;
                            }
                            
                            // Stored as the string "true" or "false" whatever type the value had
                            // before.
                            params.put(BUILD_ON_COMMIT__KEY, buildOnCommit.toString());
                            
                            // Adds the component entry again, which re-creates it after a deletion
                            // or updates it in place otherwise.
                            overlay = overlay.addNamedPlugin(searchComponentConfig, SEARCH_COMPONENT__PLUGIN_TYPE);
                        }
                        
                        // Step 5. Re-establish (if necessary) all RequestHandler with SearchComponents
                        
                        if (mustDeleteAndReCreate) {
                            // Step 5.1. recreate the RequestHandlers
                            
                            for (String requestHandlerName : requestHandlerNamesUsedForSuggestions) {
                                Map requestHandlerConfig = allRequestHandlers.get(requestHandlerName);
                                // After Step 3.1 this entry holds the pruned list, so the removed
                                // names are appended after the remaining ones. Example: [query,
                                // debug] plus {suggest} becomes [query, debug, suggest].
                                List<String> components = (List<String>) requestHandlerConfig.get(COMPONENTS__KEY);
                                Set<String> componentsToRestore = requestHandlerName2SearchComponentsToRestore.get(requestHandlerName);
                                
                                log.error("Restoring SearchComponents '" + componentsToRestore + "' in RequestHandler '" + requestHandlerName + "'");
                                
                                components.addAll(componentsToRestore);
                                requestHandlerConfig.put(COMPONENTS__KEY, components);
                                overlay = overlay.addNamedPlugin(requestHandlerConfig, REQUEST_HANDLER__PLUGIN_TYPE);
                            }
                        }
                        
                    }
                    
                }
                
            } else {
                errs.add("SeltarioConfigHandler - Unsupported command: " + commandName);
            }
            
            // With errors nothing more is saved, though the intermediate save of a
            // delete-and-recreate run has already been persisted. Without errors the overlay is
            // saved and cores reloaded even when no setting changed.
            if (!errs.isEmpty()) {
                log.info("Failed to run commands. errors are " + StrUtils.join(errs, ','));
                resp.add("errorMessages", errs);
            } else {
                saveConfAndReloadCores(overlay, req, commandName);
            }
        } catch (Exception e) {
            throw e;
        }
    }
    

    /**
     * Persists the overlay (to ZooKeeper or locally) and makes the cores pick it up.
     */
    protected void saveConfAndReloadCores(ConfigOverlay overlay, SolrQueryRequest req, String commandName) {
        
        // The type of resource loader picks the storage: a ZkSolrResourceLoader means SolrCloud
        // and ZooKeeper, any other loader means a local config directory.
        SolrResourceLoader loader = req.getCore().getResourceLoader();
        if (loader instanceof ZkSolrResourceLoader) {
            // The write is conditional on the overlay's znode version and returns the version
            // written, which replicas are then expected to reach within 30 seconds.
            int latestVersion = ZkController.persistConfigResourceToZooKeeper(
                    (ZkSolrResourceLoader) loader, overlay.getZnodeVersion(),
                    ConfigOverlay.RESOURCE_NAME, overlay.toByteArray(), true);
            log.info("Executed config commands successfully and persisted to ZK " + commandName);
            waitForAllReplicasState(req.getCore().getCoreDescriptor().getCloudDescriptor().getCollectionName(),
                    req.getCore().getCoreContainer().getZkController(), "overlay", latestVersion, 30);
        } else {
            log.error("saving overlay:\n" + overlay.toString());
            
            SolrResourceLoader.persistConfLocally(loader, ConfigOverlay.RESOURCE_NAME, overlay.toByteArray());
            
            CoreContainer coreContainer = req.getCore().getCoreContainer();
            // On the local path every core whose config resource name equals this core's is
            // reloaded; with a null or empty name only this core is reloaded.
            String configSetName = req.getCore().getConfigResource();
            
            if (configSetName != null && !configSetName.isEmpty()) {
                for (SolrCore solrCore : coreContainer.getCores()) {
                    if (configSetName.equals(solrCore.getConfigResource())) {
                        coreContainer.reload(solrCore.getName());
                        log.error("SeltarioConfigHandler - reloaded core: " + solrCore.getName());
                    }
                }
            } else {
                coreContainer.reload(req.getCore().getName());
                log.error("SeltarioConfigHandler - reloaded core: " + req.getCore().getName());
            }
            
            log.info("Executed config commands successfully and persited to File System " + commandName);
        }
    }
    
    /**
     * Starts one PerReplicaCallable per replica URL returned by getActiveReplicaCoreUrls and
     * throws a SolrException when any of them does not report the expected version in time. With
     * no replicas it returns at once.
     */
    private static void waitForAllReplicasState(String collection,
            ZkController zkController, String prop, int expectedVersion, int maxWaitSecs) {
        RTimer timer = new RTimer();
        List<PerReplicaCallable> concurrentTasks = new ArrayList<>();
        for (String coreUrl : getActiveReplicaCoreUrls(zkController, collection)) {
            PerReplicaCallable e = new PerReplicaCallable(coreUrl, prop, expectedVersion, maxWaitSecs);
            concurrentTasks.add(e);
        }
        if (concurrentTasks.isEmpty()) return; // nothing to wait for ...
        
        log.info(StrUtils.formatString("Waiting up to {0} secs for {1} replicas to set the property {2} to be of version {3} for collection {4}",
                maxWaitSecs, concurrentTasks.size(), prop, expectedVersion, collection));
        
        // use an executor service to invoke config zk version requests in parallel with a max wait time
        int poolSize = Math.min(concurrentTasks.size(), 10);
        ExecutorService parallelExecutor =
                ExecutorUtil.newMDCAwareFixedThreadPool(poolSize, new SolrNamedThreadFactory("solrHandlerExecutor"));
        try {
            // invokeAll blocks until every task finishes or maxWaitSecs pass; tasks still running
            // then are cancelled.
            List<Future<Boolean>> results =
                    parallelExecutor.invokeAll(concurrentTasks, maxWaitSecs, TimeUnit.SECONDS);
            // determine whether all replicas have the update
            List<String> failedList = null; // lazily init'd
            for (int f = 0; f < results.size(); f++) {
                Boolean success = false;
                Future<Boolean> next = results.get(f);
                // A cancelled (timed-out) future, an exception thrown by the task, or a false
                // result all count the replica as failed.
                if (next.isDone() && !next.isCancelled()) {
                    try {
                        success = next.get();
                    } catch (ExecutionException e) {
                        // a failed task counts as unsuccessful
                    }
                }
                
                if (!success) {
                    // Futures come back in the same order as the task list, so index f gives the
                    // matching replica URL.
                    String coreUrl = concurrentTasks.get(f).coreUrl;
                    log.warn("Core " + coreUrl + "could not get the expected version " + expectedVersion);
                    if (failedList == null)
                        failedList = new ArrayList<String>();
                    failedList.add(coreUrl);
                }
            }
            
            // if any tasks haven't completed within the specified timeout, it's an error
            if (failedList != null)
                throw new SolrException(SolrException.ErrorCode.SERVER_ERROR,
                        StrUtils.formatString("{0} out of {1} the property {2} to be of version {3} within {4} seconds! Failed cores: {5}",
                                failedList.size(), concurrentTasks.size(), prop, expectedVersion, maxWaitSecs, failedList));
            
        } catch (InterruptedException ie) {
            log.warn(StrUtils.formatString(
                    "Core  was interrupted . trying to set the property {0} to version {1} to propagate to {2} replicas for collection {3}",
                    prop, expectedVersion, concurrentTasks.size(), collection));
            // Restores the interrupt flag; no exception is thrown here, so the method goes on to
            // log its timing.
            Thread.currentThread().interrupt();
        } finally {
            // The pool is shut down on every path, including when the SolrException above is
            // thrown.
            ExecutorUtil.shutdownAndAwaitTermination(parallelExecutor);
        }
        log.info("Took " + timer.getTime() + "ms to set the property " + prop + " to be of version "
                + expectedVersion + " for collection " + collection);
    }
    
    /**
     * Both the task that polls one replica and the GET request it sends to that replica's
     * /config/znodeVersion endpoint.
     */
    private static class PerReplicaCallable extends SolrRequest implements Callable<Boolean> {
        String coreUrl;
        String prop;
        int expectedZkVersion;
        /**
         * Last version reported by the replica; stays null until a response carries a value for
         * prop.
         */
        Number remoteVersion = null;
        int maxWait;
        
        PerReplicaCallable(String coreUrl, String prop, int expectedZkVersion, int maxWait) {
            super(METHOD.GET, "/config/znodeVersion");
            this.coreUrl = coreUrl;
            this.expectedZkVersion = expectedZkVersion;
            this.prop = prop;
            this.maxWait = maxWait;
        }
        
        @Override
        public SolrParams getParams() {
            // Sends prop with the expected version as its value and asks for a javabin response.
            return new ModifiableSolrParams()
                    .set(prop, expectedZkVersion)
                    .set("wt", "javabin");
        }
        
        @Override
        public Boolean call() throws Exception {
            RTimer timer = new RTimer();
            int attempts = 0;
            // A fresh client per task, closed when call ends on any path.
            try (HttpSolrClient solr = getSolrClient(coreUrl)) {
                // eventually, this loop will get killed by the ExecutorService's timeout
                while (true) {
                    try {
                        // RTimer gives milliseconds, so integer division truncates to whole
                        // seconds: 29,999 ms counts as 29.
                        long timeElapsed = (long) timer.getTime() / 1000;
                        if(timeElapsed >= maxWait){
                            return false;
                        }
                        log.info("Time elapsed : "+ timeElapsed +" secs, maxWait " + maxWait);
                        Thread.sleep(100);
                        // Any non-interrupt failure of this request is logged and the loop tries
                        // again on the next pass.
                        NamedList<Object> resp = solr.httpUriRequest(this).future.get();
                        if (resp != null) {
                            Map m = (Map) resp.get("znodeVersion");
                            if (m != null) {
                                remoteVersion = (Number) m.get(prop);
                                if (remoteVersion != null && remoteVersion.intValue() >= expectedZkVersion)
                                    break;
                            }
                        }
                        
                        attempts++;
                        log.info(StrUtils.formatString("Could not get expectedVersion {0} from {1} for prop {2}   after {3} attempts"
                                , expectedZkVersion, coreUrl, prop, attempts ));
                    } catch (Exception e) {
                        // An interruption, from the sleep or from waiting on the response, also
                        // leaves the loop and reaches the same true return as a success.
                        if (e instanceof InterruptedException) {
                            break; // stop looping
                        } else {
                            log.warn("Failed to get /schema/zkversion from " + coreUrl + " due to: " + e);
                        }
                    }
                    
                }
            }
            return true;
        }
        
        @Override
        public Collection<ContentStream> getContentStreams() throws IOException {
            return null;
        }
        
        @Override
        protected SolrResponse createResponse(SolrClient client) {
            return null;
        }
    }
    /**
     * Builds a new HttpSolrClient for the given base URL; the caller owns it and must close it.
     */
    protected static HttpSolrClient getSolrClient(String serverUrl) {
        HttpSolrClient.Builder builder = new HttpSolrClient.Builder(serverUrl);
        return builder.build();
    }
}
