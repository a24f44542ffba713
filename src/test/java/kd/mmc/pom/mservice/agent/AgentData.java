/*
 * Shared fixture for the agent service tests. load reads agent-reports.json from the classpath and
 * replaces each @n token with the ISO date today plus n days. It then loads the result into a
 * freshly reset DataStore, so date-relative scenarios hold on any run date. The other helpers
 * build parameter maps, call the pom services by name, and pull columns and numbers out of the
 * replies.
 */
package kd.mmc.pom.mservice.agent;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.DataStore;

/** Loads agent-reports.json, where "@n" stands for the date today + n days, and calls the pom services by name. */
final class AgentData {

    private AgentData() {
    }

    static void load() {
        try (InputStream in = AgentData.class.getResourceAsStream("/agent-reports.json")) {
            // The pattern accepts a minus sign, so @-10 becomes the date ten days ago; the whole
            // file is decoded as UTF-8 first.
            Matcher m = Pattern.compile("@(-?\\d+)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            StringBuilder json = new StringBuilder();
            while (m.find()) {
                // appendReplacement treats dollar signs and backslashes in the replacement
                // specially, and an ISO date contains neither.
                m.appendReplacement(json, day(Integer.parseInt(m.group(1))));
            }
            // appendTail copies the text after the last token; without it the JSON would be cut
            // short.
            m.appendTail(json);
            DataStore.reset();
            DataStore.load(json.toString());
        } catch (IOException e) {
            // The IOException is rethrown unchecked, so setUp methods need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** today + offset days as yyyy-MM-dd. */
    static String day(int offset) {
        // LocalDate.toString gives yyyy-MM-dd, the form the window parameters carry.
        return LocalDate.now().plusDays(offset).toString();
    }

    /** today + offset days as M/d. */
    static String monthDay(int offset) {
        // M/d drops leading zeros, so March 5 is written 3/5, the form the tests compare labels
        // against.
        return LocalDate.now().plusDays(offset).format(DateTimeFormatter.ofPattern("M/d"));
    }

    static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> params = new HashMap<>();
        // Arguments alternate key and value; an odd count throws on the missing last value, and a
        // non-String key fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /** The window dateFrom..dateTo as offsets from today. */
    static Map<String, Object> window(int from, int to, Object... more) {
        // The extra pairs go in first, so dateFrom and dateTo always override any values given in
        // more.
        Map<String, Object> params = params(more);
        params.put("dateFrom", day(from));
        params.put("dateTo", day(to));
        return params;
    }

    @SuppressWarnings("unchecked")
    static <T> T call(String service, String method, Map<String, Object> params) {
        return (T) DispatchServiceHelper.invokeBizService("mmc", "pom", service, method, params);
    }

    /** The values of key in each row. */
    @SuppressWarnings("unchecked")
    static List<Object> col(Object rows, String key) {
        return ((List<Map<String, Object>>) rows).stream().map(r -> r.get(key)).toList();
    }

    static void assertNum(String expected, Object actual) {
        // compareTo ignores scale, so 47.62 equals 47.620; an actual value that is not a
        // BigDecimal fails the cast.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), "expected " + expected + " but was " + actual);
    }
}
