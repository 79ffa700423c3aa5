/*
 * Lists purchasable products as a single-choice list where each row shows the name, prices, a
 * discount badge and an optional slogan. Selection lives in the adapter: binding picks the first
 * product when nothing is chosen yet, and a row tap replaces the choice, both reporting it through
 * onItemClickedAction. After a tap the whole list is redrawn so every row's check icon matches the
 * one selected product.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Product

class MembershipAdapter(private val memberShips: List<Product>, private val context: Context, private val onItemClickedAction: (Product) -> Unit) : RecyclerView.Adapter<MembershipAdapter.MembershipViewHolder>() {
  /**
   * Holds at most one product, since selectMembership clears it before adding.
   */
  private var selectedMemberships: MutableList<Product> = mutableListOf()

  override fun onBindViewHolder(holder: MembershipAdapter.MembershipViewHolder, position: Int) {
    val membership: Product = memberShips[position]
    holder.titleTexView.text = "充值  ${membership.name}"


    // The old price is struck through to set it against the current price shown below.
    if (membership.originalPrice != null) {
      holder.originalPriceTextView.visibility = View.VISIBLE
      holder.originalPriceTextView.text = DisplayFormat.formatCurrency(membership.originalPrice!!)
      holder.originalPriceTextView.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG
      holder.originalPriceTextView.paint.isAntiAlias = true
    }

    holder.discountIcon.visibility = if (membership.discount) View.VISIBLE else View.GONE

    holder.priceTextView.text = DisplayFormat.formatCurrency(membership.price!!)

    if (membership.slogan.isNullOrBlank()) {
      holder.sloganLayout.visibility = View.GONE
    } else {
      holder.sloganLayout.visibility = View.VISIBLE
      holder.sloganTextView.text = membership.slogan
    }

    // A tap marks this row at once, then notifyDataSetChanged rebinds every row so the previously
    // checked one turns unchecked.
    holder.convertView.setOnClickListener {
      selectMembership(membership)
      updateCheckIcon(holder, membership)
      this.notifyDataSetChanged()
    }

    // Rows are only bound when getItemCount is above zero, so first() has an item; the first bind
    // thus reports a default choice to the caller without any tap.
    if (selectedMemberships.isEmpty()) {
      selectMembership(memberShips.first())
    }

    updateCheckIcon(holder, membership)
  }

  override fun onCreateViewHolder(parent: ViewGroup, i: Int): MembershipAdapter.MembershipViewHolder =
    MembershipViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.member_ship_list_item, parent, false))

  override fun getItemCount(): Int = memberShips.size

  inner class MembershipViewHolder(val convertView : View) : RecyclerView.ViewHolder(convertView) {
    val titleTexView: TextView = convertView.findViewById(R.id.vip_recharge_title)
    val originalPriceTextView: TextView = convertView.findViewById(R.id.vip_recharge_original_price)
    val priceTextView: TextView = convertView.findViewById(R.id.vip_recharge_price)
    val checkIcon: ImageView = convertView.findViewById(R.id.vip_select_stat_group_status)
    val sloganTextView: TextView = convertView.findViewById(R.id.charge_slogan_text)
    val sloganLayout: LinearLayout = convertView.findViewById(R.id.slogan_layout)
    val discountIcon: ImageView = convertView.findViewById(R.id.vip_recharge_discount_icon)
  }

  /**
   * Every call, whether from a tap or the default, invokes the callback, so the owner sees each
   * change of choice.
   */
  private fun selectMembership(membership: Product) {
    selectedMemberships.clear()
    selectedMemberships.add(membership)

    onItemClickedAction(membership)
  }

  private fun updateCheckIcon(holder: MembershipViewHolder, membership: Product) {
    if (selectedMemberships.contains(membership)) {
      holder.checkIcon.setImageResource(R.drawable.select_check)
    } else {
      holder.checkIcon.setImageResource(R.drawable.select_uncheck)
    }
  }
}
