package offers

/**
 * A page of the subscription screen's pager: a picture and what the subscription gives.
 */
class SubscriptionPage(
    val imageRes: Int,
    val title: String,
    val description: String,
)
