package app.games

import gameconfig.SupportedGame

object GameRegistry {
    fun find(packageName: String): SupportedGame? =
        SupportedGame.entries.firstOrNull { it.packageName == packageName }
}
