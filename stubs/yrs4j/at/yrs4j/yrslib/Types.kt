// Stand-in for the Yrs (y-crdt) binding at.yrs4j (not served by any registry): the handle types.
package at.yrs4j.yrslib

import at.yrs4j.c.b.Id

/** Handle of a root text. */
class YrsBranch internal constructor(internal val doc: at.yrs4j.c.b.b_2)

/** Handle of a transaction. */
class a internal constructor(internal val doc: at.yrs4j.c.b.b_2)

/** A position that sticks to an item: [item] null = an end of the text. */
class YrsStickyIndex internal constructor(internal val item: Id?, internal val assoc: Int)
