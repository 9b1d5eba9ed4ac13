package com.obtevan.myandroidauto.nav

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import com.obtevan.myandroidauto.Io
import com.obtevan.myandroidauto.R
import com.obtevan.myandroidauto.onMain

/**
 * The car's search: a submitted text is looked up near the current position, off the main
 * thread, and the places found are listed; tapping one previews the route to it.
 */
class SearchScreen(
    carContext: CarContext,
    private val engine: NavEngine,
    private val mapScreen: MapScreen,
) : Screen(carContext) {

    private var query = ""
    private var searching = false
    private var places: List<Place> = emptyList()

    private fun search(text: String) {
        query = text.trim()
        if (query.isEmpty()) return
        searching = true
        places = emptyList()
        invalidate()
        val asked = query
        Io.run { Places.search(asked, engine.location) }.onMain(carContext) { found, _ ->
            // A newer search has started since: its answer is the one to show.
            if (asked != query) return@onMain
            searching = false
            places = found.orEmpty()
            invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()
        for (place in places) {
            list.addItem(
                Row.Builder()
                    .setTitle(place.name)
                    .apply { if (place.address.isNotBlank()) addText(place.address) }
                    .setOnClickListener {
                        screenManager.push(RoutePreviewScreen(carContext, engine, mapScreen, place))
                    }
                    .build(),
            )
        }
        // Nothing to say before the first search; a failed lookup reads as no places.
        when {
            searching -> list.setNoItemsMessage(carContext.getString(R.string.searching))
            query.isNotEmpty() -> list.setNoItemsMessage(carContext.getString(R.string.no_places))
        }
        return SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchSubmitted(searchText: String) = search(searchText)
        })
            .setHeaderAction(Action.BACK)
            .setSearchHint(carContext.getString(R.string.search))
            .setInitialSearchText(query)
            .setShowKeyboardByDefault(places.isEmpty())
            .setItemList(list.build())
            .build()
    }
}
