/*
 * A numeric on-screen keypad, built as a horizontal LinearLayout that inflates its key layout and
 * wires each key to a click handler. The digit, decimal point and minus keys go through
 * sendCharacter, and the delete key goes through deleteLastCharacter. Both handlers pass a
 * TextTransform to the optional listener and also act on the optional InputConnection, so a host
 * can use either one or both. After construction, setInputType changes which of the decimal, minus
 * and placeholder views are shown. Only the delete key has a touch listener, which repeats its
 * click while it is held.
 */
package atws.shared.activity.orders.oe2

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.text.InputType
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputConnection
import android.widget.LinearLayout
import androidx.appcompat.content.res.AppCompatResources
import app.ids.DrawableIds
import app.ids.LayoutIds2
import app.ids.ViewIds
import atws.shared.util.BaseUIUtil
import utils.inflate2

class Oe2KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    /**
     * Text is committed to or deleted from this connection; when it is null, key presses reach
     * only the listener.
     */
    var inputConnection: InputConnection? = null

    /**
     * Gets one transform per key press, so the caller can apply it to text it stores itself; the
     * press is simply not reported when this is null.
     */
    var m_onCharacterClickedListener: OnCharacterClickedListener? = null

    /**
     * These three views are kept as fields so that setInputType can change their visibility after
     * init.
     */
    private val minusKey: View
    private val placeHolder1: View
    private val placeHolder2: View

    interface OnCharacterClickedListener {
        fun onCharacterClicked(transform: TextTransform)
    }


    interface TextTransform {
        /**
         * String passed in param is - current edit text data, on return themethod should return same or changed data
         */
        fun transform(currentText: String): String
    }

    /**
     * Appends the character, unless it is a decimal point and the text already contains one.
     */
    class AppendTransform(private val text:String) : TextTransform {
        override fun transform(currentText: String): String  {
            // Example: with "1.5" the key "." returns "1.5" unchanged, while with "15" it returns
            // "15."; every other key string is appended as it is.
            return if (currentText.contains(".") && text ==".") currentText else currentText + text
        }
    }

    /**
     * deletes 1 character from string passed. In case if string is length of zero - it is returned
     * as is.
     */
    class DeleteTransform : TextTransform {
        override fun transform(currentText: String): String {
            // Example: substring(0, lastIndex) drops only the last character, so "12.5" becomes
            // "12.".
            return when {
                currentText.isEmpty() -> currentText
                else -> currentText.substring(0,currentText.lastIndex)
            }
        }
    }

    init {
        // Inflating with attach set to true makes the keys children of this view, which every
        // findViewById below depends on.
        this.inflate2(LayoutIds2.oe2_keyboard, true)
        orientation = HORIZONTAL

        // Each digit key sends its own digit string; the also, apply and direct forms used below
        // all do the same thing, which is set the click listener.
        findViewById<View>(ViewIds.key_0).also {
            it.setOnClickListener {
                sendCharacter("0")
            }
        }

        findViewById<View>(ViewIds.key_1).also {
            it.setOnClickListener {
                sendCharacter("1")
            }
        }

        findViewById<View>(ViewIds.key_2).also {
            it.setOnClickListener {
                sendCharacter("2")
            }
        }

        findViewById<View>(ViewIds.key_3).apply {
            setOnClickListener {
                sendCharacter("3")
            }
        }
        findViewById<View>(ViewIds.key_4).setOnClickListener {
            sendCharacter("4")
        }

        findViewById<View>(ViewIds.key_5).setOnClickListener {
            sendCharacter("5")
        }

        findViewById<View>(ViewIds.key_6).setOnClickListener {
            sendCharacter("6")
        }

        findViewById<View>(ViewIds.key_7).setOnClickListener {
            sendCharacter("7")
        }
        findViewById<View>(ViewIds.key_8).setOnClickListener {
            sendCharacter("8")
        }

        findViewById<View>(ViewIds.key_9).setOnClickListener {
            sendCharacter("9")
        }

        findViewById<View>(ViewIds.key_decimal_point).setOnClickListener {
            sendCharacter(".")
        }

        // Kept as a field so that setInputType can show the minus key later.
        minusKey=findViewById<View>(ViewIds.key_minus).apply {
            setOnClickListener{
                sendCharacter("-")
            }
        }

        findViewById<View>(ViewIds.key_delete).apply{
            foreground = AppCompatResources.getDrawable(context, DrawableIds.oe2_rect_border)
            // The touch listener returns false, so the normal click still runs
            // deleteLastCharacter; the listener only adds repeated clicks while the key is held.
            setOnTouchListener (RepeatTouchListener())
            setOnClickListener {
                deleteLastCharacter()
            }
        }

        placeHolder1 = findViewById<View>(ViewIds.place_holder_1)
        placeHolder2 = findViewById<View>(ViewIds.place_holder_2)
    }

    private fun sendCharacter(s: String) {
        // The listener is notified first. A newCursorPosition of 1 places the cursor right after
        // the committed text.
        m_onCharacterClickedListener?.onCharacterClicked(AppendTransform(s))
        inputConnection?.commitText(s, 1)

    }

    private fun deleteLastCharacter() {
        m_onCharacterClickedListener?.onCharacterClicked(DeleteTransform())
        inputConnection?.apply {
            // A null selection is treated as no selection, so one character before the cursor is
            // removed; otherwise committing an empty string replaces the selected text.
            if (getSelectedText(0) == null) {
                deleteSurroundingText(1, 0)
            } else {
                commitText("", 1)
            }
        }
    }



    /**
     * Adjusts the visible keys for one of the values
     * InputType.TYPE_CLASS_NUMBER, InputType.TYPE_NUMBER_FLAG_SIGNED
     * or InputType.TYPE_NUMBER_FLAG_DECIMAL; other values are ignored.
     */
    fun setInputType(type: Int) {
        // The type is compared as an exact value, so a combined value such as TYPE_CLASS_NUMBER or
        // TYPE_NUMBER_FLAG_DECIMAL matches no branch and changes nothing; the number class and the
        // decimal flag call setInvisible on the decimal key with opposite flags.
        when (type){
            InputType.TYPE_CLASS_NUMBER ->
                BaseUIUtil.setInvisible(findViewById(ViewIds.key_decimal_point), false)
            InputType.TYPE_NUMBER_FLAG_SIGNED -> {
                placeHolder1.visibility = View.VISIBLE
                placeHolder2.visibility = View.VISIBLE
                minusKey.visibility = View.VISIBLE
            }
            InputType.TYPE_NUMBER_FLAG_DECIMAL -> BaseUIUtil.setInvisible(findViewById<View>(ViewIds.key_decimal_point), true)
        }

    }

    private class RepeatTouchListener : View.OnTouchListener {
        /**
         * Handler() binds to the looper of the thread that builds the view, and the repeat
         * callbacks run on that thread.
         */
        private val handler = Handler()
        private var pressedView: View? = null
        private val hitRect = Rect()

        /**
         * A single runnable instance is used so that removeCallbacks cancels exactly the pending
         * repeat.
         */
        private val repeatRunnable = RepeatRunnable()

        fun stopRepeat() {
            handler.removeCallbacks(repeatRunnable)
        }

        inner class RepeatRunnable : Runnable {
            override fun run() {
                pressedView?.performClick()
                // The runnable reposts itself, so clicks keep coming every 100 ms until stopRepeat
                // removes it.
                handler.postDelayed(this, 100L)
            }
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    pressedView = v
                    // Example: holding for 650 ms gives repeated clicks at 400, 500 and 600 ms,
                    // plus any click the view performs itself on release.
                    handler.postDelayed(repeatRunnable, 400L)
                }
                MotionEvent.ACTION_MOVE -> {
                    // getHitRect is in parent coordinates while the event x and y are local to the
                    // view, so left and top are added; with left 300 and x 20, the point checked
                    // is 320.
                    v.getHitRect(hitRect)
                    if (!hitRect.contains(
                            event.x.toInt() + v.left,
                            event.y.toInt() + v.top
                        )
                    ) {
                        stopRepeat()
                    }
                }
                else -> stopRepeat()

            }
            // Returning false leaves the event to the view's own handling, which keeps its pressed
            // state and click working.
            return false
        }
    }
}
