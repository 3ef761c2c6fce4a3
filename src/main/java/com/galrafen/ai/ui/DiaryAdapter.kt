/*
 * Renders daily diary records as cards, with one text view per field and an optional bulleted list
 * of key insights. Being a ListAdapter, it diffs each newly submitted list against the previous
 * one on its own. DiffCallback treats records with the same id as the same row, and == equality
 * decides whether that row needs rebinding.
 */
package com.galrafen.ai.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galrafen.ai.data.DailyDiaryRecord
import com.galrafen.ai.databinding.ItemDiaryBinding

class DiaryAdapter : ListAdapter<DailyDiaryRecord, DiaryAdapter.ViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemDiaryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class ViewHolder(private val binding: ItemDiaryBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(diary: DailyDiaryRecord) {
            binding.tvDate.text = diary.date
            // The count is followed by a fixed Chinese suffix, so a count of 3 shows as "3条对话".
            binding.tvConversationCount.text = "${diary.conversationCount}条对话"
            binding.tvEmotionalHighlight.text = diary.emotionalHighlight
            binding.tvRelationshipChange.text = diary.relationshipChange
            binding.tvGrowthReflection.text = diary.growthReflection
            binding.tvLookingForward.text = diary.lookingForward
            // The insights block stays hidden when the diary has none.
            binding.layoutInsights.visibility = if (diary.keyInsights.isEmpty()) View.GONE else View.VISIBLE
            // Each insight goes on its own line behind a bullet, so ["a", "b"] becomes "• a\n• b".
            // For an empty list the text is set to an empty string while the block is hidden.
            binding.tvInsights.text = diary.keyInsights.joinToString("\n") { "• $it" }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<DailyDiaryRecord>() {
        /**
         * Matching by id lets an edited record with an unchanged id show as a change in place, not
         * as a removal plus an insertion.
         */
        override fun areItemsTheSame(oldItem: DailyDiaryRecord, newItem: DailyDiaryRecord) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: DailyDiaryRecord, newItem: DailyDiaryRecord) = oldItem == newItem
    }
}
