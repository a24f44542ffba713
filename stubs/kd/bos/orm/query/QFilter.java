/*
 * Stand-in for the ERP platform: a filter condition "property cp value", joined with others by
 * and/or. getCP returns the very operator string that was passed in. Operators: =, !=, <>, >,
 * >=, <, <=, in, not in, like (with %). Values compare loosely (kd.bos.stub.Values).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.stub.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(true);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(false);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The properties this filter and its nested ones name. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter nest : nests) {
            properties.addAll(nest.getProperties());
        }
        return properties;
    }

    /** Whether the filter holds, reading each property through resolver; joins apply left to right. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            boolean nest = nests.get(i).test(resolver);
            result = nestIsAnd.get(i) ? result && nest : result || nest;
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "=":
                return Values.looseEquals(actual, value);
            case "!=":
            case "<>":
                return !Values.looseEquals(actual, value);
            case "in":
                return Values.toList(value).stream().anyMatch(v -> Values.looseEquals(actual, v));
            case "not in":
                return Values.toList(value).stream().noneMatch(v -> Values.looseEquals(actual, v));
            case "like":
                // Only % is turned into a wildcard here, matching any run of characters, line
                // breaks included, across the whole text. _ stays a literal character, unlike SQL
                // LIKE, where it matches any single character.
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return actual != null && Pattern.compile(regex, Pattern.DOTALL).matcher(Values.toStr(actual)).matches();
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = Values.compare(actual, value);
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new IllegalArgumentException("unsupported operator: " + cp);
                }
        }
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests);
    }
}
