package detection

import rs.lib.mp.RsError

/** A failed sky detection: [id] says which step failed, [code] what the server found (e.g. "sky_not_found"). */
class DetectionError(id: String, @JvmField val code: String?) : RsError(id)
