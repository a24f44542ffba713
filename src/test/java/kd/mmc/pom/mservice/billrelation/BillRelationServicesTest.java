/*
 * Exercises three bill-relation services against one in-memory dataset, each in both directions:
 * from target ids to their direct source bills, and from source ids to their targets. Every answer
 * is a map from an entity name to a set of id strings. Orders link through parentorderid and
 * through srcsplitbillnumber on their entries, and allocation plans link to component lists
 * through comma-separated id strings.
 */
package kd.mmc.pom.mservice.billrelation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.stub.DataStore;

/** The bill-relation services the workflow calls. */
class BillRelationServicesTest {

    @BeforeEach
    void load() {
        // DataStore is static, so it is reset before loading and one test's writes never reach the
        // next.
        DataStore.reset();
        // Order 2 is a child of 1 and also names MO-1 on an entry; order 3's parent 99 does not
        // exist. OM-1 names MO-1, OM-2 has parent 3, and OM-3 names MO-9, which no order carries.
        // Plan 201 mixes empty and zero pieces among its ids, and 203's 1010 only shares digits
        // with 101.
        DataStore.load("""
                {"entities": {
                  "pom_mftorder": [
                    {"id": 1, "billno": "MO-1", "parentorderid": 0, "treeentryentity": [{"id": 11}]},
                    {"id": 2, "billno": "MO-2", "parentorderid": 1,
                     "treeentryentity": [{"id": 21, "srcsplitbillnumber": "MO-1"}, {"id": 22, "srcsplitbillnumber": ""}]},
                    {"id": 3, "billno": "MO-3", "parentorderid": 99, "treeentryentity": [{"id": 31}]}],
                  "om_mftorder": [
                    {"id": 5, "billno": "OM-1", "parentorderid": 0, "treeentryentity": [{"id": 51, "srcsplitbillnumber": "MO-1"}]},
                    {"id": 6, "billno": "OM-2", "parentorderid": 3, "treeentryentity": [{"id": 61}]},
                    {"id": 7, "billno": "OM-3", "parentorderid": 0, "treeentryentity": [{"id": 71, "srcsplitbillnumber": "MO-9"}]}],
                  "pom_mftstock": [{"id": 101, "billno": "ST-1"}, {"id": 102, "billno": "ST-2"}],
                  "pom_allocationplan": [
                    {"id": 201, "upperbillid": "101,,0,102", "upperbillid_tag": "101,102"},
                    {"id": 202, "upperbillid": "102", "upperbillid_tag": "102"},
                    {"id": 203, "upperbillid": "1010", "upperbillid_tag": "1010"}]}}
                """);
    }

    @Test
    void omOrdersLinkToTheirPomSourcesBothWays() {
        PomMftOrderToOmMftOrderRelationServiceImpl service = new PomMftOrderToOmMftOrderRelationServiceImpl();
        // OM-1 has no parent, so order 1 comes from the MO-1 on its entry; OM-3's MO-9 matches
        // nothing and adds no id.
        assertEquals(Map.of("pom_mftorder", Set.of("1")),
                service.getDirectSrcBillByTargetBill("om_mftorder", List.of("5", "7"), null));
        // OM-2 has no split number, so order 3 comes from its parentorderid.
        assertEquals(Map.of("pom_mftorder", Set.of("3")),
                service.getDirectSrcBillByTargetBill("om_mftorder", List.of("6"), null));
        // The reverse lookup gives OM-1 for order 1 through the split number and OM-2 for order 3
        // through the parent.
        assertEquals(Map.of("om_mftorder", Set.of("5", "6")),
                service.getDirectTargetBillBySrcBill("pom_mftorder", List.of("1", "3"), null));
        // An unknown id yields an empty map, not an entity key with an empty set.
        assertTrue(service.getDirectSrcBillByTargetBill("om_mftorder", List.of("404"), null).isEmpty());
        // Ids are parsed as numbers, so a non-numeric id fails instead of being skipped.
        assertThrows(NumberFormatException.class,
                () -> service.getDirectSrcBillByTargetBill("om_mftorder", List.of("x"), null));
    }

    @Test
    void pomOrdersLinkToSplitAndChildOrdersBothWays() {
        PomMftOrderToPomMftOrderRelationServiceImpl service = new PomMftOrderToPomMftOrderRelationServiceImpl();
        // Parent 1 and split number MO-1 both lead to order 1, kept once in the set; entry 22's
        // blank split number adds nothing.
        assertEquals(Map.of("pom_mftorder", Set.of("1")),
                service.getDirectSrcBillByTargetBill("pom_mftorder", List.of("2"), null));
        // parent ids are taken as read, without checking that the order exists
        assertEquals(Map.of("pom_mftorder", Set.of("99")),
                service.getDirectSrcBillByTargetBill("pom_mftorder", List.of("3"), null));
        // Only order 2 names order 1; order 3's parent is 99.
        assertEquals(Map.of("pom_mftorder", Set.of("2")),
                service.getDirectTargetBillBySrcBill("pom_mftorder", List.of("1"), null));
        // An empty id list returns an empty map.
        assertTrue(service.getDirectTargetBillBySrcBill("pom_mftorder", List.of(), null).isEmpty());
    }

    @Test
    void allocationPlansLinkToTheComponentListsTheyName() {
        PomMftStockToPomAllocationplanRelationServiceImpl service = new PomMftStockToPomAllocationplanRelationServiceImpl();
        // 102 is named by both 201 and 202 but appears once, and the empty and zero pieces of 201
        // add no ids.
        assertEquals(Map.of("pom_mftstock", Set.of("101", "102")),
                service.getDirectSrcBillByTargetBill("pom_allocationplan", List.of("201", "202"), null));
        // 203's tag 1010 merely contains 101
        assertEquals(Map.of("pom_allocationplan", Set.of("201")),
                service.getDirectTargetBillBySrcBill("pom_mftstock", List.of("101"), null));
        // 102 sits alone in 202 and among others in 201, and both plans are found.
        assertEquals(Map.of("pom_allocationplan", Set.of("201", "202")),
                service.getDirectTargetBillBySrcBill("pom_mftstock", List.of("102"), null));
    }
}
