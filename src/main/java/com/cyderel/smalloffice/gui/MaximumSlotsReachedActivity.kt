/*
 * Blocks the app when registration is refused because the subscription has no free device slot.
 * It is ExpiredSubscriptionActivity with its own message: a contact-administrator button, and back
 * sends the user to the home screen.
 */
package com.cyderel.smalloffice.gui

import com.cyderel.smalloffice.R

class MaximumSlotsReachedActivity : ExpiredSubscriptionActivity() {

    override val layout = R.layout.activity_maximum_slots_reached
}
