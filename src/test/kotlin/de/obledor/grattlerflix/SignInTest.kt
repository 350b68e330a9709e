package de.obledor.grattlerflix

import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() {
        Settings.Secure.putString(
            RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "test-device"
        )
    }

    @Test
    fun firstStartShowsLoginAndRefusesEmptyName() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.loginButton)
        button.performClick()
        assertEquals("Bitte Benutzernamen eingeben.", activity.findViewById<TextView>(R.id.loginStatus).text.toString())
        assertTrue(button.isEnabled)
    }
}
