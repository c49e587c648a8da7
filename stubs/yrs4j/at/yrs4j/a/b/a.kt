// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the macOS binding.
package at.yrs4j.a.b

object a {
    @JvmStatic
    fun b(): a = this
}
