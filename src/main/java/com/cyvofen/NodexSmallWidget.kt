/*
 * Small-size widget; all behavior comes from NodexWidgetProvider.
 */
package com.cyvofen

class NodexSmallWidget : NodexWidgetProvider()
