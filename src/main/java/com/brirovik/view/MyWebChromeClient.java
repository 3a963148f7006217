package com.brirovik.view;

import android.webkit.WebChromeClient;

/** The web screens' chrome client; each screen overrides onProgressChanged and onReceivedTitle. */
public class MyWebChromeClient extends WebChromeClient {
}
