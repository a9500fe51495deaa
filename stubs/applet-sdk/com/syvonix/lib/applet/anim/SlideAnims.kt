// Stand-in for the applet SDK's activity transitions (a mini-program engine, not rebuilt).
package com.syvonix.lib.applet.anim

object SlideFromLeftToRightAnim

object SlideFromRightToLeftAnim

object SlideFromBottomToTopAnim

object SlideFromTopToBottomAnim
