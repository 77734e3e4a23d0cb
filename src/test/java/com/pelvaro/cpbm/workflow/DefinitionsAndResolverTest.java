/*
 * Tests how the workflow customization files are loaded and how the resolver picks a workflow name
 * for a business transaction. The initializer bean fills the stores that MatchDAO and
 * WorkflowDefinitionDAO read back here. withOverride writes replacement XML under VIRGO_HOME,
 * reinitializes, runs a body, then deletes the files and reinitializes, so the tests after it
 * start from the bundle's files again. The resolution tests build tenant activations with a chosen
 * payment mode and check the returned workflow name, or that NoMatchFoundException is thrown. The
 * shared Spring context comes from WorkflowTestSupport.
 */
package com.pelvaro.cpbm.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelvaro.cpbm.core.workflow.model.BusinessTransaction;
import com.pelvaro.cpbm.core.workflow.model.PaymentInfoChangeTransaction;
import com.pelvaro.cpbm.core.workflow.model.TenantStateChangeTransaction;
import com.pelvaro.cpbm.core.workflow.service.NoMatchFoundException;
import com.pelvaro.cpbm.workflow.model.Match;
import com.pelvaro.cpbm.workflow.model.WorkflowDefinition;
import com.pelvaro.cpbm.workflow.persistence.MatchDAO;
import com.pelvaro.cpbm.workflow.persistence.WorkflowDefinitionDAO;
import com.pelvaro.cpbm.workflow.resolver.WorkflowResolver;
import com.vmops.internal.service.CustomizationInitializerService;
import com.vmops.model.PaymentMode;
import com.vmops.model.Tenant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DefinitionsAndResolverTest extends WorkflowTestSupport {

    /**
     * A test step that may throw checked exceptions, unlike Runnable, so the lambdas passed to
     * withOverride can call resolve, which throws NoMatchFoundException.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Writes the given files (null: none) to $VIRGO_HOME/repository/prop and loads them through the initializer; the
     * bundle's files are loaded again afterwards.
     */
    static void withOverride(String mapXml, String workflowsXml, Body body) throws Exception {
        // If VIRGO_HOME is unset, getenv returns null and the File(String, String) constructor
        // then treats the child path alone, so the files land relative to the working directory.
        File map = new File(System.getenv("VIRGO_HOME"), "repository/prop/transactionWorkflowMap.xml");
        File workflows = new File(map.getParentFile(), "workflows.xml");
        // Creates repository/prop before writing; the result is ignored, so a directory that
        // already exists is fine.
        map.getParentFile().mkdirs();
        try {
            // A null argument writes no file for that half, e.g. passing null for mapXml overrides
            // only workflows.xml.
            if (mapXml != null) {
                Files.write(map.toPath(), mapXml.getBytes("UTF-8"));
            }
            if (workflowsXml != null) {
                Files.write(workflows.toPath(), workflowsXml.getBytes("UTF-8"));
            }
            // Loading happens inside the try so that, even when the override fails to load or the
            // body throws, the finally block still removes the files and reloads.
            initialize();
            body.run();
        } finally {
            // The files are deleted before the second initialize; reversing the order would reload
            // the overrides and leak them into later tests. The delete results are ignored, so a
            // file that was never written causes no error.
            map.delete();
            workflows.delete();
            initialize();
        }
    }

    private static void initialize() {
        context.getBean("workflowInitializerService", CustomizationInitializerService.class).initialize();
    }

    /**
     * Collects the workflow names of every stored match of the type, in the order findAllByType
     * returns them, and renders them with List.toString, e.g. "[a, b]", or "[]" when the type has
     * no matches.
     */
    private static String workflowsOf(String type) {
        List<String> workflows = new ArrayList<String>();
        for (Match match : context.getBean(MatchDAO.class).findAllByType(type)) {
            workflows.add(match.getWorkflow());
        }
        return workflows.toString();
    }

    private static WorkflowDefinition definition(String name) {
        return context.getBean(WorkflowDefinitionDAO.class).findByName(name);
    }

    private static String resolve(BusinessTransaction transaction) throws NoMatchFoundException {
        return context.getBean(WorkflowResolver.class).resolve(transaction);
    }

    private static BusinessTransaction activation(PaymentMode paymentMode) {
        return new TenantStateChangeTransaction(newTenant(paymentMode), Tenant.State.NEW, Tenant.State.ACTIVE);
    }

    /**
     * If resolve returns, fail reports the name it resolved to; fail's AssertionError is not a
     * NoMatchFoundException, so it escapes the catch, and only the expected exception lets the
     * test pass.
     */
    private static void assertNoMatch(BusinessTransaction transaction) throws Exception {
        try {
            fail("resolved to " + resolve(transaction));
        } catch (NoMatchFoundException expected) {
        }
    }

    @Test
    public void initializeLoadsTheBundleMapAndDefinitions() {
        // Initializes explicitly so the expected counts do not depend on what earlier tests
        // loaded; index 1 of the bucket list is the second bucket.
        initialize();
        assertEquals("[creditCardTenantActivation, tenantActivation]", workflowsOf("tenantStateChange"));
        assertEquals("[]", workflowsOf("paymentInfoChange"));
        WorkflowDefinition definition = definition("creditCardTenantActivation");
        assertEquals(4, definition.getBucketDefinitions().size());
        assertEquals("collectCreditCardInfoActivity",
                definition.getBucketDefinitions().get(1).getActivityDefinitions().get(0).getClassRef());
        assertNull(definition("missing"));
    }

    @Test
    public void filesInTheRepositoryReplaceTheBundleFiles() throws Exception {
        // Both files are replaced: one always-true match to "own" and a one-bucket definition; the
        // bundle's tenantActivation definition then being null shows the repository files replace
        // the bundle's rather than adding to them.
        withOverride("<TransactionWorkflowMap><Match type=\"tenantStateChange\" rule=\"{true}\" workflow=\"own\"/>"
                + "</TransactionWorkflowMap>", "<Workflows><Workflow name=\"own\"><Bucket order=\"0\" name=\"b\">"
                + "<Activity name=\"a\" classRef=\"verifyMasterUserEmailActivity\"/></Bucket></Workflow></Workflows>", () -> {
                    assertEquals("[own]", workflowsOf("tenantStateChange"));
                    assertEquals(1, definition("own").getBucketDefinitions().size());
                    assertNull(definition("tenantActivation"));
                });
    }

    @Test
    public void resolveTakesTheFirstTrueRuleOfTheTransactionsType() throws Exception {
        // The credit card tenant gets the first listed match, the invoice tenant the second, so
        // the first rule must be false for the invoice tenant; paymentInfoChange has no matches at
        // all and so resolves to nothing.
        assertEquals("creditCardTenantActivation", resolve(activation(PaymentMode.CREDIT_CARD)));
        assertEquals("tenantActivation", resolve(activation(PaymentMode.INVOICE)));
        assertNoMatch(new PaymentInfoChangeTransaction(newTenant(PaymentMode.INVOICE)));
    }

    @Test
    public void concurrentResolutionsEachTestTheirOwnTransaction() throws Exception {
        BusinessTransaction card = activation(PaymentMode.CREDIT_CARD);
        BusinessTransaction invoice = activation(PaymentMode.INVOICE);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            List<Future<String>> workflows = new ArrayList<Future<String>>();
            // Submits 1000 pairs onto two threads, card then invoice, so the futures alternate:
            // index 0 expects creditCardTenantActivation, index 1 tenantActivation, index 2 the
            // card again, and so on; a swapped name at any index means one call's transaction
            // leaked into another's evaluation.
            for (int i = 0; i < 1000; i++) {
                workflows.add(pool.submit(() -> resolve(card)));
                workflows.add(pool.submit(() -> resolve(invoice)));
            }
            for (int i = 0; i < workflows.size(); i++) {
                // get blocks for each result and rethrows a resolver exception wrapped in
                // ExecutionException, which fails the test.
                assertEquals(i % 2 == 0 ? "creditCardTenantActivation" : "tenantActivation", workflows.get(i).get());
            }
        } finally {
            // Shut down in finally so the pool's threads do not outlive a failed assertion.
            pool.shutdown();
        }
    }

    @Test
    public void resolveSkipsRulesThatAreMissingUnbracedOrFalse() throws Exception {
        // Prefix of a Match element reused for each entry below.
        String type = "<Match type=\"tenantStateChange\" ";
        // Seven tenantStateChange matches in order: no rule, empty rule, "true" without braces,
        // "{true" unclosed, "{false}", then two "{true}"; the resolver must skip the first five
        // and return "first", not "second". No definitions file is written because resolving only
        // needs the names.
        withOverride("<TransactionWorkflowMap>" + type + "workflow=\"none\"/>" + type + "rule=\"\" workflow=\"empty\"/>"
                + type + "rule=\"true\" workflow=\"bare\"/>" + type + "rule=\"{true\" workflow=\"open\"/>"
                + type + "rule=\"{false}\" workflow=\"false\"/>" + type + "rule=\"{true}\" workflow=\"first\"/>"
                + type + "rule=\"{true}\" workflow=\"second\"/>"
                + "<Match type=\"paymentInfoChange\" rule=\"{false}\" workflow=\"never\"/></TransactionWorkflowMap>", null, () -> {
                    assertEquals("first", resolve(activation(PaymentMode.INVOICE)));
                    assertNoMatch(new PaymentInfoChangeTransaction(newTenant(PaymentMode.INVOICE)));
                });
    }
}
