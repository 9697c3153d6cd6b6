/*
 * Picks the repository for a category: RecentCategoryRepository when StorageState.isEnabled,
 * otherwise FileLandscapeRepository, each set to local mode with the build's sky flag.
 */
package landscape

import app.services.StorageState
import app.bridge.BuildFlags

object LandscapeRepositoryFactory {

    fun createRepository(categoryId: String): LandscapeRepository2 {
        if (StorageState.isEnabled) {
            val repo = RecentCategoryRepository(categoryId)
            repo.setLocalMode(true)
            repo.setSkyEnabled(BuildFlags.skyEnabled)
            return repo
        }

        val fsRepo = FileLandscapeRepository(categoryId)
        fsRepo.setLocalMode(true)
        fsRepo.setSkyEnabled(BuildFlags.skyEnabled)
        return fsRepo
    }
}
