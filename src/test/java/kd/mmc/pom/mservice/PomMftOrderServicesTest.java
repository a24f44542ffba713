/*
 * Drives the order status services by name against two orders: MO-1 has entries in states A, B and
 * C, and MO-2 has one entry in A. The hang-up test checks that only the listed orders are
 * rewritten, with all of their entries at once. The mftOrderBizstatus tests pass a bill record
 * plus an entity name and count the messages returned. How the entry id is read from the bill
 * depends on that entity name, and an unknown name yields no messages at all.
 */
package kd.mmc.pom.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.DataStore;

/** The order status services, reached by name. */
class PomMftOrderServicesTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // Entry ids 11 to 13 belong to MO-1 and 21 to MO-2, which the bill records below refer to.
        DataStore.load("""
                {"entities": {"pom_mftorder": [
                  {"id": 1, "billno": "MO-1", "treeentryentity": [
                    {"id": 11, "seq": 1, "bizstatus": "A"}, {"id": 12, "seq": 2, "bizstatus": "B"},
                    {"id": 13, "seq": 3, "bizstatus": "C"}]},
                  {"id": 2, "billno": "MO-2", "treeentryentity": [{"id": 21, "seq": 1, "bizstatus": "A"}]}]}}
                """);
    }

    private static Object invoke(String service, String method, Object... args) {
        // The varargs array is passed straight through, so a single List argument arrives as one
        // parameter.
        return DispatchServiceHelper.invokeBizService("mmc", "pom", service, method, args);
    }

    private static String bizstatus(long orderId, int row) {
        // Row is the zero-based position in the entry collection, not the seq value, so row 2 is
        // the entry with seq 3.
        return DataStore.find("pom_mftorder", orderId).getDynamicObjectCollection("treeentryentity").get(row)
                .getString("bizstatus");
    }

    @Test
    void hangUpAndResumeRewriteEveryEntryOfTheGivenOrdersOnly() {
        // Only order 1 is listed, so MO-2's entry must keep A, while MO-1's entries that started
        // as A and C both end as B.
        invoke("IPomMftOrderStatusService", "hangUpOrder", List.of(1L));
        assertEquals("B", bizstatus(1, 0));
        assertEquals("B", bizstatus(1, 2));
        assertEquals("A", bizstatus(2, 0));

        // Listing both ids resets every entry of both orders to A, including MO-1's entry that
        // started as B.
        invoke("IPomMftOrderStatusService", "unHangUpOrder", List.of(1L, 2L));
        assertEquals("A", bizstatus(1, 1));
        assertEquals("A", bizstatus(2, 0));
    }

    private static DynamicObject bill(String json) {
        // The record gets an empty entity name, so its shape comes only from the JSON; the bill
        // kind is told to the service through the separate entity-name argument.
        return DataStore.toRecord("", JSONObject.parseObject(json));
    }

    @Test
    @SuppressWarnings("unchecked")
    void reportRowsGiveOneMessagePerEntryNotNormal() {
        // Entry 12 is listed twice but yields a single message, and entries 11 and 13 yield none;
        // the message must contain MO-1 and 2, which is entry 12's seq.
        DynamicObject report = bill("{\"sumentry\": [{\"mftentryid\": 11}, {\"mftentryid\": 12}, {\"mftentryid\": 12},"
                + " {\"mftentryid\": 13}]}");
        List<String> messages = (List<String>) invoke("IPomMftOrderService", "mftOrderBizstatus", report,
                "pom_mftorderreport", "audit");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("MO-1") && messages.get(0).contains("2"), messages.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    void headerKeysReadTheReferencedEntryAndUnknownKeysAreIgnored() {
        // For sfc_manftech the entry comes from the mftentryseq reference, and entry 12 yields one
        // message.
        DynamicObject tech = bill("{\"mftentryseq\": {\"id\": 12}}");
        assertEquals(1, ((List<String>) invoke("IPomMftOrderService", "mftOrderBizstatus", tech,
                "sfc_manftech", "submit")).size());
        // For pom_mftstock the reference is orderentryid, and entry 11 in state A yields no
        // message.
        DynamicObject stock = bill("{\"orderentryid\": {\"id\": 11}}");
        assertTrue(((List<String>) invoke("IPomMftOrderService", "mftOrderBizstatus", stock,
                "pom_mftstock", "submit")).isEmpty());
        // The same tech bill under an unrecognised entity name gives an empty list rather than an
        // error.
        assertTrue(((List<String>) invoke("IPomMftOrderService", "mftOrderBizstatus", tech,
                "other_bill", "submit")).isEmpty());
    }
}
