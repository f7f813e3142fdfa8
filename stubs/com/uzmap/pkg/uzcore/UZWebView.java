package com.uzmap.pkg.uzcore;

/** Stand-in for the hybrid-app host's web view: only what a module is built on. */
public class UZWebView {
}
