/*
 * An RsError with the localized "Error" message and an integer code, -1 by default.
 */
package yo.lib.mp.ad

import rs.lib.mp.RsError
import i18n.Strings

class AdLoadError(val errorCode: Int = -1): RsError("error", Strings.get("Error"))
