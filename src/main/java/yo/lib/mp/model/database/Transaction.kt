package yo.lib.mp.model.database

/**
 * The scope of [OptionsDatabase.transaction]: callbacks to run once the transaction is committed
 * or rolled back.
 */
class Transaction {
    internal val commitCallbacks = ArrayList<() -> Unit>()
    internal val rollbackCallbacks = ArrayList<() -> Unit>()

    fun afterCommit(callback: () -> Unit) {
        commitCallbacks.add(callback)
    }

    fun afterRollback(callback: () -> Unit) {
        rollbackCallbacks.add(callback)
    }
}
