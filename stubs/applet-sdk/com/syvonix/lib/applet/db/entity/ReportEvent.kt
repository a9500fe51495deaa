// Stand-in for the applet SDK's stored report event (a mini-program engine, not rebuilt): the common
// type of the events that EventReporter hands to an applet's container.
package com.syvonix.lib.applet.db.entity

abstract class ReportEvent
