package com.cyvofen
// SKELETON
import android.service.quicksettings.TileService
class NodexTileService : TileService()
