/*
 * Stand-in for the ERP platform: the context of the current request, its account and language.
 * One context is shared by all threads; it starts with account "default" and language zh_CN.
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private final String accountId = "default";
    private final Lang lang = new Lang("zh_CN");

    public static RequestContext get() {
        return CURRENT;
    }

    public String getAccountId() {
        return accountId;
    }

    public Lang getLang() {
        return lang;
    }

    /** A language, known by its tag such as zh_CN. */
    public static class Lang {

        private final String langTag;

        public Lang(String langTag) {
            this.langTag = langTag;
        }

        public String getLangTag() {
            return langTag;
        }
    }
}
