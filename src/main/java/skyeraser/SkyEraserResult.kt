package skyeraser

/** What the sky editor hands back: the id of the landscape it saved, if it saved one. */
class SkyEraserResult(val landscapeId: String?)
