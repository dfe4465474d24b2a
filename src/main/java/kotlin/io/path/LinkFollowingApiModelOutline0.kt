/*
 * Static helpers that each forward one Android call: reading a Glide RequestManagerFragment's
 * parent fragment, or building a configuration context from a support ContextThemeWrapper.
 */
package kotlin.io.path

import android.app.Fragment
import android.content.Context
import android.content.res.Configuration
import android.support.v7.view.ContextThemeWrapper
import com.bumptech.glide.manager.RequestManagerFragment

object LinkFollowingApiModelOutline0 {
    @JvmStatic
    fun parentFragmentOf(fragment: RequestManagerFragment): Fragment? {
        // Null when the fragment is not nested inside another fragment.
        return fragment.parentFragment
    }

    @JvmStatic
    fun configurationContextOf(wrapper: ContextThemeWrapper, configuration: Configuration): Context {
        return wrapper.createConfigurationContext(configuration)
    }
}
