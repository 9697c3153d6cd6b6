/*
 * Holds app-wide service singletons as lateinit fields. Each must be assigned before it is first
 * read, or the read throws UninitializedPropertyAccessException.
 */
package app.services

import app.landscape2.LandscapeStorage
import app.presenter.MapFactory
import app.forecast2.OngoingNotificationController

object Services {
    @JvmStatic
    lateinit var mapFactory: MapFactory
    @JvmStatic
    lateinit var landscapeStorage: LandscapeStorage
    @JvmStatic
    lateinit var fileProviderAuthority: String
    @JvmStatic
    lateinit var dynamicLinks: DynamicLinks
    @JvmStatic
    lateinit var ongoingNotificationController: OngoingNotificationController
    @JvmStatic
    lateinit var signInClientAccess: SignInClientAccess
}
