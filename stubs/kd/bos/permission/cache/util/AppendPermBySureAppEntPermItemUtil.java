/*
 * Stand-in for the ERP platform: grants a new permission item to the roles that hold an old one.
 * Role permissions are records of entity perm_rolepermission with the texts role, app, entity
 * and permitem. Each row reads (app, entity, old item, app, entity, new item, ...); every role
 * holding the old item for the first app and entity is given the new item for the second, unless
 * it has it already. A row with a blank among its first six values is reported in processInfo
 * and makes the result not ok; the other rows are still done.
 */
package kd.bos.permission.cache.util;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.Values;

import org.apache.commons.lang3.StringUtils;

public final class AppendPermBySureAppEntPermItemUtil {

    private static final String ROLE_PERMISSION = "perm_rolepermission";

    private AppendPermBySureAppEntPermItemUtil() {
    }

    public static PermResult upgrade(List<Object[]> rows, StringBuilder processInfo) {
        boolean ok = true;
        for (Object[] row : rows) {
            String[] values = new String[6];
            for (int i = 0; i < values.length; i++) {
                values[i] = i < row.length ? Values.toStr(row[i]) : null;
            }
            if (Arrays.stream(values).anyMatch(StringUtils::isBlank)) {
                processInfo.append("Row skipped, a value is blank: ").append(Arrays.toString(row)).append('\n');
                ok = false;
                continue;
            }
            Set<String> roles = rolesWith(values[0], values[1], values[2]);
            roles.removeAll(rolesWith(values[3], values[4], values[5]));
            for (String role : roles) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ROLE_PERMISSION);
                record.set("role", role);
                record.set("app", values[3]);
                record.set("entity", values[4]);
                record.set("permitem", values[5]);
                DataStore.put(ROLE_PERMISSION, record);
            }
        }
        return new PermResult(ok);
    }

    private static Set<String> rolesWith(String app, String entity, String permItem) {
        Set<String> roles = new LinkedHashSet<>();
        for (DynamicObject record : DataStore.records(ROLE_PERMISSION)) {
            if (app.equals(record.getString("app")) && entity.equals(record.getString("entity"))
                    && permItem.equals(record.getString("permitem"))) {
                roles.add(record.getString("role"));
            }
        }
        return roles;
    }
}
