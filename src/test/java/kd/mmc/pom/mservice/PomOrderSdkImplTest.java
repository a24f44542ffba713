/*
 * Checks the order SDK reached through PomInitializer once PomAppStarter has run. The data holds
 * one order whose org is null and two entries: one has an empty warehouse and the other W9. Both
 * are booked on 2024-01-01 but have different planned start dates.
 */
package kd.mmc.pom.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;
import kd.mmc.pom.mservice.appstart.PomAppStarter;
import kd.sdk.mmc.pom.PomInitializer;

/** The order SDK reached through PomInitializer after the app start. */
class PomOrderSdkImplTest {

    @BeforeEach
    void load() {
        DataStore.reset();
        DataStore.load("""
                {"entities": {"pom_mftorder": [{"id": 1, "billno": "MO-1", "org": null, "treeentryentity": [
                    {"id": 11, "warehouse": "", "planbegintime": "2024-03-01", "bookdate": "2024-01-01"},
                    {"id": 12, "warehouse": "W9", "planbegintime": "2024-04-01", "bookdate": "2024-01-01"}]}]}}
                """);
        // The starter runs after each load, and the tests then reach the SDK only through the
        // static PomInitializer field.
        new PomAppStarter().start();
    }

    @Test
    void processDataFillsTheEmptyValuesOfOrdersAndEntries() {
        DynamicObject order = BusinessDataServiceHelper.loadSingle(1L, "pom_mftorder");
        // Only empty values are filled: the null org becomes 100 and the blank warehouse becomes
        // W1, while W9 is kept.
        PomInitializer.iPomOrderSdk.processData(List.of(order), Map.of("org", 100L, "warehouse", "W1"));
        DynamicObjectCollection entries = order.getDynamicObjectCollection("treeentryentity");
        assertEquals(100L, order.get("org"));
        assertEquals("W1", entries.get(0).getString("warehouse"));
        assertEquals("W9", entries.get(1).getString("warehouse"));
    }

    @Test
    void modBookDateChangesTheBookingDateOfTheGivenEntries() {
        // Entry 11's bookdate becomes 2024-03-01, equal to its planbegintime; entry 12 is not in
        // the set and keeps 2024-01-01.
        PomInitializer.iPomOrderSdk.modBookDate(Set.of(11L), "A", "pom_mftorder", "audit");
        DynamicObjectCollection entries = DataStore.find("pom_mftorder", 1L).getDynamicObjectCollection("treeentryentity");
        assertEquals(Values.toDate("2024-03-01"), entries.get(0).getDate("bookdate"));
        assertEquals(Values.toDate("2024-01-01"), entries.get(1).getDate("bookdate"));
    }
}
