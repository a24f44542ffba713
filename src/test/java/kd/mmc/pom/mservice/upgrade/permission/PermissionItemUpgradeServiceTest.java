/*
 * Checks that the permission upgrade grants new items to each role holding a matching old item on
 * the same entity, appends the new records after the existing ones and reports success at level
 * warning.
 */
package kd.mmc.pom.mservice.upgrade.permission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.DataStore;

/** New permission items granted to the roles holding the old ones. */
class PermissionItemUpgradeServiceTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        // Role R1 holds one old item on pom_prodwipbill and R2 one on pom_mftorderreport.
        DataStore.load("""
                {"entities": {"perm_rolepermission": [
                  {"role": "R1", "app": "064+TL0DU6T9", "entity": "pom_prodwipbill", "permitem": "47150e89000000ac"},
                  {"role": "R2", "app": "064+TL0DU6T9", "entity": "pom_mftorderreport", "permitem": "14+CWUFOKFV4"}]}}
                """);
    }

    @Test
    void newItemsAreGrantedWhereTheOldOnesAreHeld() {
        UpgradeResult result = new PermissionItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "sys", "x.sql");
        assertTrue(result.isSuccess(), result.getErrorInfo());
        assertEquals("warning", result.getEl());
        // skip(2) passes over the two seeded records, so only the added grants are compared, in
        // the order they were written.
        assertEquals("R1:pom_prodwipbill:51CML18UTSZC,R2:pom_mftorderreport:51GXEFF7Z+09",
                DataStore.records("perm_rolepermission").stream().skip(2)
                        .map(p -> p.getString("role") + ":" + p.getString("entity") + ":" + p.getString("permitem"))
                        .collect(Collectors.joining(",")));
    }
}
