// Stand-in for the applet SDK's download result (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.model

class AppletDownLoadInfo(val appId: String)
