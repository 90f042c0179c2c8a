/*
 * Stand-in for the MathView formula renderer: a WebView that shows the HTML text it is given, with
 * the TeX left as written (no MathJax is loaded here). config() is kept and put in the page's head.
 */
package io.github.kexanie.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class MathView extends WebView {
    private String text = "";
    private String config = "";

    public MathView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void config(String config) {
        this.config = config;
    }

    public void setText(String text) {
        this.text = text;
        loadDataWithBaseURL(null, "<html><head><script type=\"text/x-mathjax-config\">" + config
                + "</script></head><body>" + text + "</body></html>", "text/html", "utf-8", null);
    }

    public String getText() {
        return text;
    }
}
