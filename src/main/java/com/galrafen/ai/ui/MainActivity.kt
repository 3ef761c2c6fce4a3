/*
 * Runs the home screen, with two tabs: one lists characters and the other lists group chats, both
 * read from the app-wide DataManager. onCreate inflates the binding and then sets up the character
 * list, the group list, the tab listener and the buttons, in that order. The tab listener and
 * onLoadCharacters both depend on the two adapters already existing. The shared currentTab field
 * records which tab is showing, so onResume refreshes only the visible list each time the screen
 * comes back. The dialogs delete characters or groups, or create a new group; each then either
 * reloads the affected list or opens GroupChatActivity with the new group's id.
 */
package com.galrafen.ai.ui

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.galrafen.ai.GalrafenApp
import com.galrafen.ai.R
import com.galrafen.ai.data.DataManager
import com.galrafen.ai.data.GroupChat
import com.galrafen.ai.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {
    
    private lateinit var binding: ActivityMainBinding
    /**
     * Assigned in setupRecyclerView, and read by loadCharacters, so that setup must run before any
     * load. It is internal rather than private, so code outside this class in the same module can
     * reach it.
     */
    internal lateinit var adapter: CharacterAdapter
    private lateinit var groupAdapter: GroupChatAdapter
    /**
     * Resolved on first access only, then reused for the lifetime of this activity.
     */
    internal val dataManager: DataManager by lazy {
        GalrafenApp.instance.dataManager
    }
    
    // 当前显示的标签页（0=角色，1=群聊）
    private var currentTab = 0
    
    companion object {
        private const val TAG = "MainActivity"
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        android.util.Log.d(TAG, "=== MainActivity onCreate started ===")
        
        // If any setup step throws, the activity stays open with whatever was set up so far, and a
        // Toast shows the error. onResume still runs afterwards, and its own try/catch contains
        // any failure caused by the missing pieces.
        try {
            binding = ActivityMainBinding.inflate(layoutInflater)
            android.util.Log.d(TAG, "Binding inflated successfully")
            
            setContentView(binding.root)
            android.util.Log.d(TAG, "Content view set successfully")
            
            // 设置RecyclerView
            setupRecyclerView()
            android.util.Log.d(TAG, "RecyclerView setup completed")
            
            // 设置群聊列表
            setupGroupRecyclerView()
            android.util.Log.d(TAG, "Group RecyclerView setup completed")
            
            // 设置标签页
            setupTabLayout()
            android.util.Log.d(TAG, "TabLayout setup completed")
            
            // 设置点击事件
            setupClickListeners()
            android.util.Log.d(TAG, "Click listeners setup completed")
            
            android.util.Log.d(TAG, "=== MainActivity onCreate completed successfully ===")
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "!!! FATAL ERROR in MainActivity onCreate !!!", e)
            e.printStackTrace()
            Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    override fun onResume() {
        super.onResume()
        android.util.Log.d(TAG, "onResume called")
        try {
            // The first list load also happens here, because currentTab starts at 0 and onResume
            // follows onCreate. Coming back from a chat or edit screen reloads the visible tab, so
            // the newest conversations move to the top.
            if (currentTab == 0) {
                loadCharacters()
            } else {
                loadGroups()
            }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error in onResume", e)
        }
    }
    
    private fun setupRecyclerView() {
        android.util.Log.d(TAG, "Setting up RecyclerView...")
        // Tapping a row and tapping edit both pass the character's id under "character_id". The
        // add button opens the same edit screen without that extra.
        adapter = CharacterAdapter(
            onItemClick = { character ->
                android.util.Log.d(TAG, "Character clicked: ${character.name}")
                // 打开聊天页面
                val intent = Intent(this, ChatActivity::class.java).apply {
                    putExtra("character_id", character.id)
                }
                startActivity(intent)
            },
            onEditClick = { character ->
                android.util.Log.d(TAG, "Edit clicked: ${character.name}")
                // 打开编辑页面
                val intent = Intent(this, CharacterEditActivity::class.java).apply {
                    putExtra("character_id", character.id)
                }
                startActivity(intent)
            },
            onDeleteClick = { character ->
                android.util.Log.d(TAG, "Delete clicked: ${character.name}")
                // 显示删除确认对话框
                showDeleteConfirmDialog(character)
            }
        )
        
        // Inside this apply block the receiver is the RecyclerView, so a bare adapter would mean
        // RecyclerView.adapter. The this@MainActivity qualifier is what reaches the field instead.
        binding.rvCharacters.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = this@MainActivity.adapter
        }
        android.util.Log.d(TAG, "RecyclerView setup completed")
    }
    
    private fun setupClickListeners() {
        android.util.Log.d(TAG, "Setting up click listeners...")
        
        // 设置按钮
        binding.btnSettings.setOnClickListener {
            android.util.Log.d(TAG, "Settings button clicked")
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        
        // 添加角色
        binding.fabAdd.setOnClickListener {
            android.util.Log.d(TAG, "Add button clicked")
            val intent = Intent(this, CharacterEditActivity::class.java)
            startActivity(intent)
        }
        
        // 创建群聊
        binding.fabCreateGroup.setOnClickListener {
            android.util.Log.d(TAG, "Create group button clicked")
            showCreateGroupDialog()
        }
        
        // 为按钮添加按压动画
        setupButtonAnimation(binding.btnSettings)
        setupButtonAnimation(binding.fabAdd)
        setupButtonAnimation(binding.fabCreateGroup)
        
        android.util.Log.d(TAG, "Click listeners setup completed")
    }
    
    /**
     * The listener only plays the press and release animations and returns false. Because of that,
     * the click listeners set in setupClickListeners still receive the tap. The animation resource
     * is loaded again on every down and on every up or cancel event.
     */
    private fun setupButtonAnimation(button: android.view.View) {
        button.setOnTouchListener { v, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> {
                    val anim = android.view.animation.AnimationUtils.loadAnimation(
                        this, R.anim.button_press
                    )
                    v.startAnimation(anim)
                }
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> {
                    val anim = android.view.animation.AnimationUtils.loadAnimation(
                        this, R.anim.button_release
                    )
                    v.startAnimation(anim)
                }
            }
            false // 返回false以继续传递触摸事件
        }
    }
    
    /**
     * Characters are ordered newest first by lastMessageAt; for example, values 300, 100 and 200
     * are shown as 300, 200, 100. The empty state is shown only when nothing was returned.
     */
    internal fun loadCharacters() {
        android.util.Log.d(TAG, "Loading characters...")
        try {
            val characters = dataManager.getAllCharacters()
                .sortedByDescending { it.lastMessageAt }
            
            android.util.Log.d(TAG, "Loaded ${characters.size} characters")
            adapter.submitList(characters.toList())
            
            // 显示/隐藏空状态
            binding.emptyState.visibility = if (characters.isEmpty()) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
            
            android.util.Log.d(TAG, "Characters loaded successfully")
        } catch (e: Exception) {
            // Any failure, including one from dataManager, leaves the list as it was and shows the
            // empty-state view on top.
            android.util.Log.e(TAG, "Error loading characters", e)
            // 即使有错误，也要显示空状态
            binding.emptyState.visibility = android.view.View.VISIBLE
        }
    }
    
    /**
     * Mirrors setupRecyclerView for groups, with only open and delete callbacks. Opening a group
     * passes its id under "group_id", the same key used after creating a group.
     */
    private fun setupGroupRecyclerView() {
        android.util.Log.d(TAG, "Setting up Group RecyclerView...")
        groupAdapter = GroupChatAdapter(
            onItemClick = { groupChat ->
                android.util.Log.d(TAG, "Group clicked: ${groupChat.name}")
                // 打开群聊页面
                val intent = Intent(this, GroupChatActivity::class.java).apply {
                    putExtra("group_id", groupChat.id)
                }
                startActivity(intent)
            },
            onDeleteClick = { groupChat ->
                android.util.Log.d(TAG, "Delete group clicked: ${groupChat.name}")
                showDeleteGroupDialog(groupChat)
            }
        )
        
        // No qualifier is needed here, because the field is named groupAdapter and does not clash
        // with RecyclerView.adapter.
        binding.rvGroups.apply {
            layoutManager = LinearLayoutManager(this@MainActivity)
            adapter = groupAdapter
        }
        android.util.Log.d(TAG, "Group RecyclerView setup completed")
    }
    
    /**
     * Each branch shows one list and hides the other, hides the other tab's empty state, swaps
     * which add button is visible, records currentTab, and reloads the newly visible list. A null
     * tab or any position other than 0 or 1 changes nothing. Reselecting the current tab does not
     * reload it.
     */
    private fun setupTabLayout() {
        android.util.Log.d(TAG, "Setting up TabLayout...")
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> {
                        // 显示单聊
                        currentTab = 0
                        binding.rvCharacters.visibility = android.view.View.VISIBLE
                        binding.rvGroups.visibility = android.view.View.GONE
                        binding.emptyStateGroup.visibility = android.view.View.GONE
                        binding.fabAdd.show()
                        binding.fabCreateGroup.hide()
                        loadCharacters()
                    }
                    1 -> {
                        // 显示群聊
                        currentTab = 1
                        binding.rvCharacters.visibility = android.view.View.GONE
                        binding.rvGroups.visibility = android.view.View.VISIBLE
                        binding.emptyState.visibility = android.view.View.GONE
                        binding.fabAdd.hide()
                        binding.fabCreateGroup.show()
                        loadGroups()
                    }
                }
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
        android.util.Log.d(TAG, "TabLayout setup completed")
    }
    
    /**
     * Follows loadCharacters: groups are sorted newest first by lastMessageAt and handed to the
     * adapter, and emptyStateGroup becomes visible when there are no groups or when loading fails.
     */
    private fun loadGroups() {
        android.util.Log.d(TAG, "Loading groups...")
        try {
            val groups = dataManager.getAllGroupChats()
                .sortedByDescending { it.lastMessageAt }
            
            android.util.Log.d(TAG, "Loaded ${groups.size} groups")
            groupAdapter.submitList(groups)
            
            // 显示/隐藏空状态
            binding.emptyStateGroup.visibility = if (groups.isEmpty()) {
                android.view.View.VISIBLE
            } else {
                android.view.View.GONE
            }
            
            android.util.Log.d(TAG, "Groups loaded successfully")
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Error loading groups", e)
            binding.emptyStateGroup.visibility = android.view.View.VISIBLE
        }
    }
    
    /**
     * After the user confirms, the group is deleted, the group list is reloaded, and a Toast is
     * shown. None of these steps checks the result of deleteGroupChat.
     */
    private fun showDeleteGroupDialog(groupChat: GroupChat) {
        AlertDialog.Builder(this)
            .setTitle("解散群聊")
            .setMessage("确定要解散「${groupChat.name}」吗？")
            .setPositiveButton("解散") { _, _ ->
                dataManager.deleteGroupChat(groupChat.id)
                loadGroups()
                Toast.makeText(this, "群聊已解散", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * The character list is reloaded only when deleteCharacter returns true. Otherwise the dialog
     * closes with the list unchanged and no message.
     */
    private fun showDeleteConfirmDialog(character: com.galrafen.ai.data.Character) {
        AlertDialog.Builder(this)
            .setTitle("删除角色")
            .setMessage("确定要删除「${character.name}」吗？所有聊天记录也会被删除。")
            .setPositiveButton("删除") { _, _ ->
                if (dataManager.deleteCharacter(character.id)) {
                    loadCharacters()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * The dialog offers only characters that onlineStatusManager reports as online. If that list
     * is empty, a Toast explains why and no dialog is built.
     */
    private fun showCreateGroupDialog() {
        val dialogView = layoutInflater.inflate(R.layout.dialog_create_group, null)
        val etGroupName = dialogView.findViewById<TextInputEditText>(R.id.etGroupName)
        val rvCharacters = dialogView.findViewById<RecyclerView>(R.id.rvCharacters)
        val tvSelectedCount = dialogView.findViewById<TextView>(R.id.tvSelectedCount)
        
        // 获取所有在线角色
        val onlineCharacters = GalrafenApp.instance.onlineStatusManager.getOnlineCharacters()
        
        if (onlineCharacters.isEmpty()) {
            Toast.makeText(this, "没有在线角色，请先将角色设为在线", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Members are kept in pick order, so memberIds follows the order the user ticked them.
        val selectedCharacters = mutableListOf<com.galrafen.ai.data.Character>()
        
        // The callback's Boolean return decides whether a tick or an untick is accepted. With 4
        // characters already picked, ticking a fifth returns false and shows group_full. Unticking
        // always succeeds and lowers the count, for example from 4 to 3.
        val adapter = CharacterSelectAdapter(onlineCharacters) { character, isSelected ->
            if (isSelected) {
                if (selectedCharacters.size < 4) {
                    selectedCharacters.add(character)
                    // selected_count is formatted with the current number of picks and the fixed
                    // maximum of 4.
                    tvSelectedCount.text = getString(R.string.selected_count, selectedCharacters.size, 4)
                    true
                } else {
                    Toast.makeText(this, R.string.group_full, Toast.LENGTH_SHORT).show()
                    false
                }
            } else {
                selectedCharacters.remove(character)
                tvSelectedCount.text = getString(R.string.selected_count, selectedCharacters.size, 4)
                true
            }
        }
        
        rvCharacters.layoutManager = LinearLayoutManager(this)
        rvCharacters.adapter = adapter
        
        // When validation fails, the positive-button handler returns early without saving, and the
        // dialog still closes. The user then has to reopen it and pick the members again.
        AlertDialog.Builder(this)
            .setTitle(R.string.create_group)
            .setView(dialogView)
            .setPositiveButton(R.string.save) { _, _ ->
                val groupName = etGroupName.text.toString().trim()
                
                // The name is trimmed first, so a name made only of spaces counts as empty.
                if (groupName.isEmpty()) {
                    Toast.makeText(this, "请输入群聊名称", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                
                if (selectedCharacters.isEmpty()) {
                    Toast.makeText(this, R.string.group_empty, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                
                // 创建群聊
                val groupChat = GroupChat(
                    name = groupName,
                    memberIds = selectedCharacters.map { it.id }.toMutableList()
                )
                
                // The group is saved before GroupChatActivity starts, so that a record with the id
                // passed under "group_id" is stored in the DataManager when the new screen opens.
                // The group list on this screen is not reloaded here; onResume reloads it only if
                // the group tab is showing.
                dataManager.saveGroupChat(groupChat)
                
                // 跳转到群聊页面
                val intent = Intent(this, GroupChatActivity::class.java).apply {
                    putExtra("group_id", groupChat.id)
                }
                startActivity(intent)
                
                Toast.makeText(this, R.string.group_created, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
