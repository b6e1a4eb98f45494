/*
 * Exposes the arena view to React Native as EvralinDuelArena, passing the snapshot prop to the
 * view and tearing down its WebView when React drops the instance.
 */
package com.evralin.hub

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class EvralinDuelArenaManager : SimpleViewManager<EvralinDuelArenaView>() {
    override fun getName(): String = "EvralinDuelArena"

    override fun createViewInstance(context: ThemedReactContext): EvralinDuelArenaView =
        EvralinDuelArenaView(context)

    /**
     * A null snapshot is passed through; the view stores it but renders nothing until a non-null
     * value arrives.
     */
    @ReactProp(name = "snapshot")
    fun setSnapshot(view: EvralinDuelArenaView, snapshot: String?) {
        view.setArenaSnapshot(snapshot)
    }

    override fun onDropViewInstance(view: EvralinDuelArenaView) {
        super.onDropViewInstance(view)
        view.dispose()
    }
}
