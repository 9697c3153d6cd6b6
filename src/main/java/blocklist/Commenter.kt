package blocklist

/**
 * selected is set only while an unblock request for this row is running.
 */
class Commenter {
	var userId = ""
	var name = ""
	var selected = false
}
