/*
 * Checks the lock on a paid species. With no purchase, a tap asks to buy, and buying fails because
 * the BillingClient here answers every billing flow with SERVICE_DISCONNECTED, so the lock stays.
 * Once the unlock flag is set, the lock hides and a tap opens the species.
 */
package au.com.minofen.fishesofthemaldives

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import au.com.minofen.fishesofthemaldives.data.Purchases
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    @After
    fun tearDown() = resetSingletons()

    /**
     * Gives the lock icon's visibility in the list's first child row; rowTexts() is called first
     * and its result dropped.
     */
    private fun lockOfFirstRow(activity: MainActivity) =
        activity.list().run { rowTexts(); getChildAt(0).findViewById<View>(R.id.lock_icon).visibility }

    @Test
    fun lockedSpeciesAsksForThePurchaseWhichFailsWithoutTheStore() {
        val activity = openFamily(launchApp(), 1, 1) // Sharks, Zebra Sharks
        assertEquals(View.VISIBLE, lockOfFirstRow(activity))
        activity.list().clickRow(0)

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Purchase Required", dialog.title())
        // The purchase dialog opens over the family list without navigating away from it.
        assertEquals(R.id.family_fragment, activity.destination())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).apply { assertEquals("Purchase", text) }.performClick()
        settle()

        val failure = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Purchase failed", failure.title())
        // The failed flow leaves the shared purchase flag false.
        assertFalse(Purchases.getInstance(activity).unlockAllFishesPurchased)
        assertEquals(View.VISIBLE, lockOfFirstRow(activity))
    }

    @Test
    fun madePurchaseUnlocksTheFamilyListThroughItsListener() {
        val activity = openFamily(launchApp(), 1, 1)
        // Only the flag is set here, with no dialog and no reopening of the list, yet the already
        // shown rows lose their lock.
        Purchases.getInstance(activity).unlockAllFishesPurchased = true
        assertEquals(View.GONE, lockOfFirstRow(activity))
        activity.list().clickRow(0)
        assertEquals(R.id.species_details_fragment, activity.destination())
        assertEquals("Zebra Shark", activity.title())
    }
}
