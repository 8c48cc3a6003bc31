package gameconfig

/**
 * The games that the app can start. PeaceElite and ArenaBreakout get their graphics settings
 * changed before the start; the others start without changes.
 */
enum class SupportedGame(
    val packageName: String,
    val displayName: String,
    val needsGraphics: Boolean,
) {
    PeaceElite("com.tencent.tmgp.pubgmhd", "和平精英", true),
    HonorOfKings("com.tencent.tmgp.sgame", "王者荣耀", false),
    CrossFire("com.tencent.tmgp.cf", "穿越火线-枪战王者", false),
    ArenaBreakout("com.tencent.mf.uam", "暗区突围", true),
}
