// Stand-in for the applet SDK's config priority (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.client

enum class FinAppConfigPriority {
    GLOBAL, APPLET_FILE, SPECIFIED
}
