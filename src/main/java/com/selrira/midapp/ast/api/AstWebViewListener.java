package com.selrira.midapp.ast.api;

/**
 * Receives web view events; passed to AstSdk.openWebView.
 */
public interface AstWebViewListener {
}
