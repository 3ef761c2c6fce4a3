/*
 * Shows one character's recent diary entries, taking the character id from the "character_id"
 * intent extra. Without that extra, onCreate finishes at once; otherwise it sets the title,
 * attaches a DiaryAdapter, wires the back button and fetches recent diaries through the unified
 * memory manager. The adapter must exist before loadDiaries submits to it, which is why the setup
 * calls run in this order.
 */
package com.galrafen.ai.ui

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.databinding.ActivityDiaryBinding

/**
 * 每日日记页面 - 展示角色最近的日记
 */
class DiaryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDiaryBinding
    private lateinit var adapter: DiaryAdapter
    private var characterId: String = ""

    /**
     * Resolved on first use in loadDiaries, so GalrafenApp.instance is only read once the activity
     * is already running.
     */
    private val memoryManager by lazy { GalrafenApp.instance.unifiedMemoryManager }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiaryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // With no id there is nothing to show, so the activity finishes and returns before any of
        // the later setup runs.
        characterId = intent.getStringExtra("character_id") ?: run {
            finish()
            return
        }

        setupUI()
        setupRecyclerView()
        setupClickListeners()
        loadDiaries()
    }

    private fun setupUI() {
        val character = GalrafenApp.instance.dataManager.getCharacter(characterId)
        // Falls back to "TA" when no character matches the id.
        binding.tvTitle.text = "📔 ${character?.name ?: "TA"}的成长日记"
    }

    private fun setupRecyclerView() {
        adapter = DiaryAdapter()
        binding.rvDiaries.layoutManager = LinearLayoutManager(this)
        binding.rvDiaries.adapter = adapter
    }

    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }
        setupButtonAnimation(binding.btnBack)
    }

    private fun setupButtonAnimation(button: View) {
        // Only plays press and release animations; returning false leaves the event unconsumed so
        // the click listener still calls finish().
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val anim = AnimationUtils.loadAnimation(this,
                        R.anim.button_press)
                    v.startAnimation(anim)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val anim = AnimationUtils.loadAnimation(this,
                        R.anim.button_release)
                    v.startAnimation(anim)
                }
            }
            false
        }
    }

    private fun loadDiaries() {
        val diaries = memoryManager.getRecentDiaries(characterId, 30)
        // Both visibilities are set in each branch, so the outcome does not depend on the layout's
        // defaults; an empty result shows only the empty-state layout.
        if (diaries.isEmpty()) {
            binding.rvDiaries.visibility = View.GONE
            binding.layoutEmpty.visibility = View.VISIBLE
        } else {
            binding.rvDiaries.visibility = View.VISIBLE
            binding.layoutEmpty.visibility = View.GONE
            adapter.submitList(diaries)
        }
    }
}
