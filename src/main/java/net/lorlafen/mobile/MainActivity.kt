/*
 * Hosts the home screen: it installs a nav_graph navigation host once, passing the intent's
 * extras, and wires the two footer items to home and the message list. Other code uses its public
 * methods to change the toolbar title, the action button, and the footer's visibility, selection
 * and badges, and to start sign-in.
 */
package net.lorlafen.mobile

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import com.kakao.auth.AuthType
import com.kakao.auth.Session
import net.lorlafen.mobile.activity.BaseWebActivity
import net.lorlafen.mobile.chat.DeviceUtil
import net.lorlafen.mobile.components.MainTopMenuButton
import social.signin.SocialSignIn

/**
 * Home screen: toolbar, the navigation host (MainFragment, the message list and chat room) and the footer menu.
 */
class MainActivity : BaseWebActivity() {
    /**
     * Both lists are in matching order (home, then message), because setBadgeMessage indexes
     * badges by the position of the footer item with a given tag.
     */
    private lateinit var footerItems: List<View>
    private lateinit var badges: List<TextView>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        footerItems = listOf(findViewById(R.id.footer_home), findViewById(R.id.footer_message))
        badges = listOf(findViewById(R.id.badge_home), findViewById(R.id.badge_message))
        // Skipped on recreation, where the fragment manager restores the host and its back stack.
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.nav_graph, intent.extras)
            supportFragmentManager.beginTransaction().replace(R.id.nav_host_fragment, host)
                .setPrimaryNavigationFragment(host).commitNow()
        }
        footerItems[0].setOnClickListener {
            // Popping up to and including mainFragment leaves one fresh home screen instead of
            // stacking copies, and INIT_URL defaults to empty.
            val home = bundleOf("targetUrl" to DeviceUtil.getPreferences(this).getString("INIT_URL", ""))
            val options = NavOptions.Builder().setPopUpTo(R.id.mainFragment, true).build()
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.mainFragment, home, options)
        }
        footerItems[1].setOnClickListener {
            Navigation.findNavController(this, R.id.nav_host_fragment).navigate(R.id.messageListFrag)
            // Selects the item tagged "200", while the home click changes no selection.
            setFooterSelection(200)
        }
    }

    fun updateToolbar(type: String, title: String) {
        findViewById<Toolbar>(R.id.toolbar).title = title
    }

    fun setAddActionButton(title: String, action: () -> Unit) {
        val button = findViewById<MainTopMenuButton>(R.id.btn_action)
        button.text = title
        button.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        button.setOnClickListener { action() }
    }

    fun setFooterHidden(hide: Boolean) {
        findViewById<View>(R.id.footer).visibility = if (hide) View.GONE else View.VISIBLE
    }

    /**
     * Tags compare as strings: 200 selects only a view tagged with the String "200", and a value
     * that matches no tag deselects all.
     */
    fun setFooterSelection(value: Int) {
        footerItems.forEach { it.isSelected = it.tag == value.toString() }
    }

    /**
     * t must be a footer tag, or indexOfFirst gives -1 and badges[-1] throws; an empty v hides the
     * badge.
     */
    fun setBadgeMessage(t: String, v: String) {
        val badge = badges[footerItems.indexOfFirst { it.tag == t }]
        badge.text = v
        badge.visibility = if (v.isEmpty()) View.GONE else View.VISIBLE
    }

    fun loginWithKakao() {
        Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, this)
    }

    fun loginWithFacebook() = signIn("Facebook")

    fun loginWithNaver() = signIn("Naver")

    fun loginWithGoogle() = signIn("Google")

    /**
     * Only failure is reported, by a toast naming what the callback passes as name.
     */
    private fun signIn(provider: String) {
        SocialSignIn.signIn(this, provider) { name, signedIn ->
            if (!signedIn) {
                DeviceUtil.showToast("$name 로그인에 실패했습니다.", this)
            }
        }
    }
}
