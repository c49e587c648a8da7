// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the Windows binding.
package at.yrs4j.a.c

object a {
    @JvmStatic
    fun b(): a = this
}
