/*
 * Hosts a two-tab pager, with a recharge page and a serial-redemption page. onSessionReady creates
 * both fragments before attaching the adapter, because getItem returns those stored instances
 * rather than building new ones. tabLayout.setupWithViewPager then takes its tab labels from
 * getPageTitle.
 */
package com.ll100.leaf.ui.student_me

import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import kotterknife.bindView
import com.ll100.annotation.Version
import com.ll100.bang_chinese.R
import com.ll100.leaf.ui.common.AccountActivity

@Version(R.layout.activity_member_subscribe)
class MemberChargeTabActivity : AccountActivity() {
    val viewPager: ViewPager by bindView(R.id.vip_subscription_viewpager)
    val tabLayout: TabLayout by bindView(R.id.vip_subscription_tab_layout)
    /**
     * This stays null until onSessionReady runs, and only this activity can assign it.
     */
    var chargeFragment: VipRechargeFragment? = null
        private set
    var exchangeFragment: RedemptionSerialFragment? = null
        private set

    override fun onSessionReady(savedInstanceState: Bundle?) {
        super.onSessionReady(savedInstanceState)

        setToolbarTitle("续费兑换")

        // Both fragments must exist before the adapter is set, or getItem would hand the pager
        // null.
        chargeFragment = VipRechargeFragment()
        exchangeFragment = RedemptionSerialFragment()

        viewPager.adapter = TabPagerAdapter(fragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    /**
     * The adapter is inner so that getItem can read the activity's fragment fields.
     */
    inner class TabPagerAdapter(fm: FragmentManager) : android.support.v13.app.FragmentPagerAdapter(fm) {
        private val titles = arrayOf(
                "充值续费",
                "卡片兑换"
        )

        override fun getItem(position: Int): Fragment? {
            // Position 0 maps to the recharge fragment and 1 to the exchange fragment. Any other
            // position yields null.
            when (position) {
                0 -> {
                    return chargeFragment
                }
                1 -> {
                    return exchangeFragment
                }
                else -> return null
            }


        }

        override fun getPageTitle(position: Int): CharSequence {
            // Titles are indexed in the same order as getItem. A position outside 0..1 throws
            // ArrayIndexOutOfBoundsException.
            return titles[position]
        }

        override fun saveState(): Parcelable? {
            // The pager is given no state of its own to restore.
            return null
        }

        override fun getCount(): Int {
            // This count must match the two entries in titles and the cases in getItem.
            return 2
        }

    }
}
