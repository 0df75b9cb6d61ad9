/*
 * Callbacks with empty defaults, so a subclass overrides only the events it needs.
 */
package expandable

open class AnimationListener {
    open fun onExpanded() {}

    open fun onCollapsed() {}
}
