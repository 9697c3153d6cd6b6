package cardview

/** The footer of the landscape card's comment list. */
class FooterViewAdapter : CommentsFooterAdapter()
