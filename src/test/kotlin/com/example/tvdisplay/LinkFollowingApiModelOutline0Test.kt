/*
 * Checks two helpers of LinkFollowingApiModelOutline0 on real Android objects inside the
 * Robolectric sandbox. KotlinPackageSandboxRunner widens that sandbox so that kotlin.* classes are
 * loaded there too.
 */
package com.example.tvdisplay

import android.app.Activity
import android.app.Fragment
import android.content.res.Configuration
import android.support.v7.view.ContextThemeWrapper
import com.bumptech.glide.manager.RequestManagerFragment
import kotlin.io.path.LinkFollowingApiModelOutline0
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric leaves every class in kotlin.* to the JVM's own loader, but LinkFollowingApiModelOutline0 lives in
 * kotlin.io.path and works on Android classes: this runner has the sandbox load kotlin.* along with them.
 */
class KotlinPackageSandboxRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Copies every setting of the default configuration through the Builder and drops only the
     * kotlin. prefix from the packages the sandbox leaves alone.
     */
    override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
        InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
            .apply { packagesToNotAcquire.remove("kotlin.") }.build()
}

@RunWith(KotlinPackageSandboxRunner::class)
class LinkFollowingApiModelOutline0Test {
    @Test fun parentFragmentOfGivesTheParentOfANestedFragmentAndNullForATopLevelOne() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = Fragment()
        val topLevel = RequestManagerFragment()
        // commitNow attaches the fragments at once, before the asserts run. parent is a plain
        // Fragment that holds nested through its child manager, while topLevel sits straight on
        // the activity's manager.
        activity.fragmentManager.beginTransaction().add(parent, "parent").add(topLevel, "top").commitNow()
        val nested = RequestManagerFragment()
        parent.childFragmentManager.beginTransaction().add(nested, "nested").commitNow()

        assertSame(parent, LinkFollowingApiModelOutline0.parentFragmentOf(nested))
        assertNull(LinkFollowingApiModelOutline0.parentFragmentOf(topLevel))
    }

    @Test fun configurationContextOfCarriesTheGivenConfigurationWhileTheWrapperKeepsItsOwn() {
        val wrapper = ContextThemeWrapper(RuntimeEnvironment.getApplication(), 0)
        // The copy constructor starts from the wrapper's own configuration, so fontScale is the
        // only difference between the two.
        val configuration = Configuration(wrapper.resources.configuration).apply { fontScale = 2f }

        val context = LinkFollowingApiModelOutline0.configurationContextOf(wrapper, configuration)

        assertEquals(2f, context.resources.configuration.fontScale, 0f)
        // The wrapper still reports 1, so the new configuration went only into the returned
        // context.
        assertEquals(1f, wrapper.resources.configuration.fontScale, 0f)
    }
}
