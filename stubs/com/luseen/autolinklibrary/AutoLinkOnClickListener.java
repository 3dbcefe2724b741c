/* Stand-in for the AutoLinkTextView library (not served by any registry): told of a tap on a link. */
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
