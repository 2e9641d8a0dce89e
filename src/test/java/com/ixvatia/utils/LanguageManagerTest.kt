package com.ixvatia.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanguageManagerTest {

    /** Before any pick the default shows; a pick is stored and wrap() renders in it. */
    @Test
    fun chosenLanguageIsStoredAndApplied() {
        val context = RuntimeEnvironment.getApplication()
        val languages = LanguageManager.INSTANCE
        assertFalse(languages.isChosen(context))
        assertEquals(LanguageManager.DEFAULT, languages.get(context))

        languages.set(context, "hi")

        assertTrue(languages.isChosen(context))
        assertEquals("hi", languages.get(context))
        assertEquals("hi", languages.wrap(context).resources.configuration.locales[0].language)
    }
}
