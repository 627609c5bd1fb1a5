// Stand-in for emoji2's protected EmojiCompat.Config.getMetadataRepoLoader(), read reflectively.
package app.dispatch

import androidx.emoji2.text.EmojiCompat

val EmojiCompat.Config.metadataLoader: EmojiCompat.MetadataRepoLoader
    get() {
        val getter = EmojiCompat.Config::class.java.getDeclaredMethod("getMetadataRepoLoader")
        getter.isAccessible = true
        return getter.invoke(this) as EmojiCompat.MetadataRepoLoader
    }
