// Stand-in for the applet SDK's applet status (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.sdk.model

enum class AppletStatus {
    ALL, LISTED, DELISTED, UNLISTED
}
