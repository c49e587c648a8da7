// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the Linux binding.
package at.yrs4j.a.a

object a {
    @JvmStatic
    fun b(): a = this
}
