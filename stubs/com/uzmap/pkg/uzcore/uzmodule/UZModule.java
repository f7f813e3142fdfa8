package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

/** Stand-in for the host's module base class. */
public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    /** The host hands its app context here; this stand-in has only the web view to give. */
    public Object getContext() {
        return webView;
    }
}
