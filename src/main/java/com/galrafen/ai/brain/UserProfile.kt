package com.galrafen.ai.brain

/**
 * ユーザープロファイル
 * ユーザーの基本情報や個人データを管理
 */
data class UserProfile(
    var name: String? = null,           // ユーザーの名前
    var birthday: String? = null,       // 誕生日
    var occupation: String? = null,     // 職業
    val profileNotes: MutableList<String> = mutableListOf(),        // プロファイルに関するメモ
    val preferences: MutableList<PreferenceItem> = mutableListOf()  // 個人的な好み
)
