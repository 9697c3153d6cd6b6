/*
 * Serves as the base for parts whose content depends on the season. Subclasses implement
 * applySeason, which runs on day or full context changes while the part is attached.
 * resolveSeasonId maps the day's season through ClimateUtil against the landscape's season id, and
 * any override set through setSeasonOverride replaces the result outright.
 */
package yo.lib.mp.gl.landscape.parts

import log.Log2
import landscape2.ChangeFlags
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.model.location.climate.ClimateUtil

abstract class SpritePart(name: String?, nameOverride: String? = null) : LandscapePart(name, nameOverride) {
	private var seasonOverride: String? = null

	var seasonLabel: String? = null

	protected var seasonKey : String? = null

	init {
		// This part does not get an automatic content container.
		isAutoContentContainer = false
	}

	/**
	 * Applies the current season to the content.
	 */
	protected abstract fun applySeason()

	private fun refresh() {
		applySeason()
	}

	private fun reflectSeason(season: String): String {
		val landscapeSeasonId = landscape.seasonId ?: return season
		// Falls back to the unmapped season when the landscape has no season id or when
		// ClimateUtil returns null.
		return ClimateUtil.reflectSeasonId(ClimateUtil.DEFAULT, landscapeSeasonId, season) ?: season
	}

	override fun doLandscapeContextChange(delta: ChangeFlags) {
		// Events that arrive while detached are logged and ignored, so applySeason only runs on an
		// attached part.
		if (!isAttached) {
			Log2.i("SeasonBook, model change event when not attached")
			return
		}
		when {
			delta.allChanged || delta.dayChanged -> refresh()
		}
	}

	protected fun resolveSeasonId(): String {
		val season = reflectSeason(context.momentModel.day.seasonId)
		// A non-null override wins even when the mapped season differs.
		return seasonOverride ?: season
	}

	fun setSeasonOverride(seasonId: String?) {
		seasonOverride = seasonId
	}

}
