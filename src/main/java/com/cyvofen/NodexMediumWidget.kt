/*
 * Medium-size widget; all behavior comes from NodexWidgetProvider.
 */
package com.cyvofen

class NodexMediumWidget : NodexWidgetProvider()
