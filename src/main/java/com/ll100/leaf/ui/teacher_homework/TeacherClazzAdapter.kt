/*
 * RecyclerView adapter that shows one card per Teachership. Each card has the class name, the
 * student count and the subject. The class is found by the teachership's clazzId in
 * clazzRepo.idIndex. The "published" marker appears on rows whose class equals the class of
 * currentTeachership. Tapping a row passes its teachership to onItemClick.
 */
package com.ll100.leaf.ui.teacher_homework

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ll100.bang_chinese.R
import com.ll100.leaf.model.Grade2
import com.ll100.leaf.model.GradeIndex
import com.ll100.leaf.model.Teachership

class TeacherClazzAdapter(
        private val teacherships: List<Teachership>,
        private val clazzRepo: GradeIndex,
        private val currentTeachership: Teachership?,
        val onItemClick: (teachership: Teachership) -> Unit
) : RecyclerView.Adapter<TeacherClazzAdapter.ClazzViewHolder>() {

    override fun onBindViewHolder(holder: ClazzViewHolder, position: Int) {
        val teachership: Teachership = teacherships[position]
        // The !! throws if no class matches the clazzId, so every teachership must have its class
        // in clazzRepo.
        val clazz: Grade2 = clazzRepo.idIndex.findLast(teachership.clazzId)!!

        holder.titleView.text = clazz.fullname
        holder.studentCountView.text = "班级人数: ${clazz.studentshipsCount}"
        holder.subjectView.text = "教授学科: ${teachership.subject.name}"

        // The comparison is by class, not by teachership. Two teacherships for the same class with
        // different subjects both show the marker. Every branch sets the visibility, because a
        // reused holder keeps its old value.
        if (currentTeachership != null) {
            // The current class is looked up again on each bind, and it too must exist in idIndex
            // or the !! throws.
            val currentClazz = clazzRepo.idIndex.findLast(currentTeachership.clazzId)!!
            if (clazz == currentClazz) {
                holder.publishedView.visibility = View.VISIBLE;
            } else {
                holder.publishedView.visibility = View.GONE;
            }
        } else {
            holder.publishedView.visibility = View.GONE;
        }

        // The listener is replaced on each bind, so a reused holder reports the teachership at its
        // current position.
        holder.itemView.setOnClickListener { view ->
            onItemClick(teachership)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClazzViewHolder {
        // Inflating with the parent gives correct layout params, and false leaves attaching the
        // view to the RecyclerView.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.teacher_publish_clazz_item, parent, false)
        return ClazzViewHolder(view)
    }

    override fun getItemCount(): Int {
        return teacherships.size
    }

    /**
     * The four views are looked up once per holder and reused for every later bind.
     */
    inner class ClazzViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById(R.id.teacher_publish_clazz_item_title)
        val studentCountView: TextView = itemView.findViewById(R.id.teacher_publish_clazz_item_student_count)
        val subjectView: TextView = itemView.findViewById(R.id.teacher_publish_clazz_item_subject)
        val publishedView: TextView = itemView.findViewById(R.id.teacher_publish_clazz_item_published)
    }
}
