package net.lorlafen.mobile.fragment

/**
 * Empty action
 */
internal object EmptyAction : () -> Unit {
    /**
     * Lets this object be passed wherever a () -> Unit callback is expected.
     */
    override fun invoke() {
        noOp()
    }

    fun noOp() { /* Does nothing (no-op). */ }
}
