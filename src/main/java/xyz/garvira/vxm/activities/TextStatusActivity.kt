package xyz.garvira.vxm.activities

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import app.activity.BaseActivity
import app.chat.FontUtils
import app.chat.StatusFactory
import app.ui.binding.TextStatusBinding
import com.aghajari.emojiview.view.AXEmojiPager
import com.aghajari.emojiview.view.AXEmojiPopup
import com.aghajari.emojiview.view.AXEmojiView
import rx.addTo
import store.StoryStore
import xyz.garvira.vxm.R
import xyz.garvira.vxm.model.realms.TextStatus

/** Writes a text status: the text, a background colour and a font from assets/fonts (each tap takes the next), then posts it. */
class TextStatusActivity : BaseActivity() {
    private lateinit var binding: TextStatusBinding
    private val fonts = FontUtils.getFonts()
    private var color = 0
    private var font = -1

    override fun requiresLockscreen() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TextStatusBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.root.setBackgroundColor(Color.parseColor(COLORS[color]))
        binding.btnBackground.setOnClickListener {
            color = (color + 1) % COLORS.size
            binding.root.setBackgroundColor(Color.parseColor(COLORS[color]))
        }
        binding.tvFont.setOnClickListener {
            font = (font + 2) % (fonts.size + 1) - 1
            binding.etStatus.typeface = if (font < 0) Typeface.DEFAULT else Typeface.createFromAsset(assets, "fonts/" + fonts[font])
        }
        val emojis = AXEmojiPager(this)
        emojis.addPage(AXEmojiView(this), R.drawable.ic_insert_emoticon_white)
        emojis.setEditText(binding.etStatus)
        val emojiPopup = AXEmojiPopup(emojis)
        binding.btnEmoji.setImageResource(R.drawable.ic_insert_emoticon_white)
        binding.btnEmoji.setOnClickListener { emojiPopup.toggle() }
        binding.btnBackground.setImageResource(R.drawable.ic_palette)
        binding.fabSend.setImageResource(R.drawable.ic_send)
        binding.fabSend.setOnClickListener { post() }
    }

    private fun post() {
        val text = binding.etStatus.text.toString().trim()
        if (text.isEmpty()) return
        val status = StatusFactory.createTextStatus(TextStatus(text, COLORS[color], fonts.getOrNull(font)))
        StoryStore().upload(status).subscribe({}, {}).addTo(disposables)
        finish()
    }

    companion object {
        private val COLORS = arrayOf("#00796B", "#C62828", "#6A1B9A", "#1565C0", "#EF6C00", "#37474F")
    }
}
