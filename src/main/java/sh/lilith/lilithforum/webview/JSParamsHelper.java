package sh.lilith.lilithforum.webview;

/** The object the forum page finds under getJavaScriptName(); the page asks it for nothing yet. */
public class JSParamsHelper {
    private static final JSParamsHelper INSTANCE = new JSParamsHelper();

    public static Object getInstance() {
        return INSTANCE;
    }

    public static String getJavaScriptName() {
        return "JSParamsHelper";
    }
}
