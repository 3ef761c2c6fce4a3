package com.galrafen.ai.ui

import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.galrafen.ai.R
import com.galrafen.ai.data.ChatMessage
import com.galrafen.ai.databinding.ActivityChatBinding
import kotlinx.coroutines.launch

class ChatActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessageAdapter
    private var characterId: String = ""
    private var lastUserMessageTime: Long = 0

    private fun setupClickListeners() {
        binding.btnBack.setOnClickListener { finish() }
        
        binding.btnSend.setOnClickListener { sendMessage() }
        
        binding.etMessage.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                true
            } else false
        }
        
        binding.btnMore.setOnClickListener { view ->
            showChatMenu(view)
        }
        
        binding.btnSticker.setOnClickListener { showStickerPicker() }
        
        setupButtonAnimation(binding.btnSend)
        setupButtonAnimation(binding.btnBack)
        setupButtonAnimation(binding.btnMore)
        setupButtonAnimation(binding.btnSticker)
    }
    
    private fun setupButtonAnimation(button: View) {
        button.setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_press)
                    v.startAnimation(anim)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    val anim = AnimationUtils.loadAnimation(this, R.anim.button_release)
                    v.startAnimation(anim)
                }
            }
            // Returning false leaves the event unconsumed, so the click listener still fires; this
            // listener only plays the press and release animations.
            false
        }
    }

    private fun loadMessages() {
        val msgs = getDataManager().getMessages(characterId)
        adapter.submitList(msgs.toList())
        
        binding.rvMessages.post {
            scrollToBottom()
        }
    }
    
    private fun sendMessage() {
        val text = binding.etMessage.text.toString().trim()
        // Blank or whitespace-only input sends nothing and leaves the field as it is.
        if (text.isEmpty()) return
        
        binding.etMessage.text.clear()
        
        val now = System.currentTimeMillis()
        lastUserMessageTime = now
        
        val userMsg = ChatMessage(
            characterId = characterId,
            content = text,
            isFromUser = true
        )
        getDataManager().saveMessage(userMsg)
        
        getMemoryManager().recordConversation(characterId, text, true)
        
        // currentList is read-only, and the adapter needs a new list instance to diff, so the list
        // is copied before the message is added.
        val currentList = adapter.currentList.toMutableList()
        currentList.add(userMsg)
        // This callback runs once the new list is applied, so the last index includes the new
        // message.
        adapter.submitList(currentList) {
            binding.rvMessages.post {
                if (adapter.itemCount > 0) {
                    binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
                }
            }
        }
        
        // This scroll runs 100 ms later, whether or not the commit callback has fired yet.
        binding.rvMessages.postDelayed({
            // The guard keeps the scroll target from being -1 when the list is empty.
            if (adapter.itemCount > 0) {
                binding.rvMessages.smoothScrollToPosition(adapter.itemCount - 1)
            }
        }, 100)
        
        showTypingIndicator(true)
        // The AI call is cancelled with lifecycleScope when the activity is destroyed.
        lifecycleScope.launch { 
            callAI(text) 
        }
    }
    
}
