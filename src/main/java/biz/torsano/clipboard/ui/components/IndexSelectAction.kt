/*
 * Reports the item's list position on invoke, found by equality; indexOf gives -1 when the item is
 * absent.
 */
package biz.torsano.clipboard.ui.components

internal class IndexSelectAction(
    val onSelect: (Int) -> Unit,
    val items: List<SearchResult>,
    val item: SearchResult
) : () -> Unit {

    override fun invoke() {
        onSelect.invoke(items.indexOf(item))
    }
}
