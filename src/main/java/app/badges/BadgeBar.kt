/*
 * Builds a horizontal bar of badges and keeps its children in step with whether each badge is
 * active. doInit fills the list with three badges, and start must run after it: start starts each
 * badge, subscribes to its change events and adds only the badges that are already active. After
 * that, badgeListener passes each badge's current isActive() to DisplayUtil.nestChild whenever the
 * badge reports a change. showBadges runs the container animator in one of two directions, and
 * doDispose unsubscribes, disposes the badges and cancels a running animation.
 */
package app.badges

import app.layout.HorizontalLayout
import app.model.AppWindow
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ContainerAnimator
import rs.lib.mp.pixi.DisplayUtil
import tooltip.ChildLayoutContainer

class BadgeBar(private val win: AppWindow) : ChildLayoutContainer(layout()) {
    private val badges = ArrayList<Badge>()
    private val animator = ContainerAnimator(this)

    private val badgeListener: EventListener<BadgeChangedEvent> = object: EventListener<BadgeChangedEvent> {
        override fun onEvent(event: BadgeChangedEvent) {
            // The badge's own active flag is passed, so the bar's membership follows the badge's
            // state as it is at the time of the event.
            DisplayUtil.nestChild(this@BadgeBar, event.badge, event.badge.isActive())
        }
    }
    fun showBadges(value: Boolean) {
        val stage = win.glView.renderer.stage
        // The x offset is reset before each animation starts.
        x = 0f
        animator.setStage(stage)
        animator.setDirection(if (value) 1 else 2)
        animator.start()
    }

    override fun doDispose() {
        for (item in badges) {
            // The listener is removed before the badge is disposed, and the isDisposed check keeps
            // an already disposed badge from being disposed a second time.
            item.onBadgeChange.remove(badgeListener)
            if (!item.isDisposed) {
                item.dispose()
            }
        }
        badges.clear()
        // The animator is cancelled only while it is running.
        if (animator.isRunning()) {
            animator.cancel()
        }
        super.doDispose()
    }

    override fun doInit() {
        super.doInit()
        badges.add(HolidayBadge(win))
        badges.add(EggHuntWidget(win))
        badges.add(FootballBadge(win))
    }

    fun start() {
        // Badges that are not active yet stay out of the bar, and badgeListener adds them later
        // when they report a change.
        for (item in badges) {
            item.start()
            item.onBadgeChange.add(badgeListener)
            if (item.isActive()) {
                addChild(item)
            }
        }
    }

    companion object {
        private fun layout(): HorizontalLayout {
            return HorizontalLayout()
        }
    }
}
