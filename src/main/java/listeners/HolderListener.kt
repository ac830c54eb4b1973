/*
 * Pairs an integer kind with a TaggedHolder and adds no behaviour.
 */
package listeners

import app.holder.TaggedHolder

class HolderListener(val kind: Int, val holder: TaggedHolder)
