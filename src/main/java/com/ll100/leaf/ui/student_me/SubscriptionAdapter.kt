/*
 * Fills order rows in a RecyclerView from a list of orders, showing product name, creation date,
 * quantity, an optional price, an optional remark and a status label. Each bind sets the
 * visibility of the price block and the remark in both directions, so recycled rows start from the
 * right state. No click handling is set here, so the rows are display only.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.common.DisplayFormat
import com.ll100.leaf.model.Order
import java.math.BigDecimal

class SubscriptionAdapter(private val subscriptions: MutableList<Order>, private val context: Context) : RecyclerView.Adapter<SubscriptionAdapter.SubscriptionViewHolder>() {

    override fun getItemCount(): Int {
        return subscriptions.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val subscriptionLayout = LayoutInflater.from(parent.context).inflate(R.layout.member_subscriptions_item, parent, false)
        return SubscriptionViewHolder(subscriptionLayout)
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        val subscription = subscriptions[position]
        holder.commodityNameView.setText(subscription.productName)
        // createdAt is forced non-null, so an order without a creation time throws here while
        // binding.
        holder.createdAtView.setText(DisplayFormat.formatDate(subscription.createdAt!!, DisplayFormat.getDatePattern()))

        // compareTo ignores scale, so a total such as 0.00 counts as zero and hides the whole
        // price block, where BigDecimal.equals would not match ZERO. The BigDecimal constructor
        // throws if the value is not a number.
        if (BigDecimal(subscription.totalPrice).compareTo(BigDecimal.ZERO) == 0) {
            holder.priceLayout.visibility = View.GONE
        } else {
            holder.priceLayout.visibility = View.VISIBLE
            holder.totalPriceView.setText("¥" + subscription.totalPrice)
        }
        // A quantity of 2 shows as "x 2".
        holder.quantityView.setText("x " + subscription.quantity)
        if(subscription.remark != null) {
            holder.remarkView.visibility = View.VISIBLE
            holder.remarkView.setText(subscription.remark)
        } else {
            holder.remarkView.visibility = View.GONE
        }
        // Paid and finished orders both get the gray date color; any other status leaves the text
        // color as the view already has it.
        if(subscription.status == "paid") {
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        } else if(subscription.status == "finished") {
            holder.statusView.setTextColor(ContextCompat.getColor(context, R.color.text_gray_date))
        }
        holder.statusView.setText(subscription.statusText)
    }

    inner class SubscriptionViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        val commodityNameView: TextView = convertView.findViewById(R.id.member_subscription_commodity_name)
        val createdAtView: TextView = convertView.findViewById(R.id.member_subscription_created_at)
        val totalPriceView: TextView = convertView.findViewById(R.id.member_subscription_total_price)
        val remarkView: TextView = convertView.findViewById(R.id.member_subscription_remark)
        val statusView: TextView = convertView.findViewById(R.id.member_subscription_status)
        val quantityView: TextView = convertView.findViewById(R.id.member_subscription_commodity_quantity)
        val priceLayout: LinearLayout = convertView.findViewById(R.id.price_layout)
    }
}
