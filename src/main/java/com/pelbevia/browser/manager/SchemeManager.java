package com.pelbevia.browser.manager;

import android.app.AppGlobals;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;

/**
 * Links that the WebView cannot load (tel:, sms:, mailto:, intent: and other apps' schemes) go to the app
 * that handles them.
 */
public class SchemeManager {

    private static final SchemeManager instance = new SchemeManager();
    private static final List<String> WEB_SCHEMES = Arrays.asList("http", "https", "file", "about", "data", "javascript", "blob");

    public static SchemeManager getInstance() {
        return instance;
    }

    /** True when the URL was taken here and the WebView must not load it. */
    public boolean handle(String url) {
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || WEB_SCHEMES.contains(scheme.toLowerCase())) {
            return false;
        }
        try {
            Intent intent = "intent".equalsIgnoreCase(scheme) ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if ("intent".equalsIgnoreCase(scheme)) {
                intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppGlobals.getInitialApplication().startActivity(intent);
        } catch (URISyntaxException | ActivityNotFoundException e) {
            // no app takes it; the WebView could not show it either
        }
        return true;
    }
}
